/*
 * Lists the four display states a pager indicator dot can take.
 */
package app.widget.pager

enum class DotState private constructor(private val value: Int) {
    NORMAL(0),
    SELECTED(1),
    EDGE(2),
    HIDDEN(3);

    companion object
}
