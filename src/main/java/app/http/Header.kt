/*
 * Holds one header name and value, built through a mutable builder.
 */
package app.http

class Header(val name: String, val value: String) {
    companion object;

    class Builder {
        var name = ""
        var value = ""

        fun build() = Header(name, value)
    }
}
