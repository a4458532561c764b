// Stand-in for the Datecs touch terminal's native touch library: the secure touch regions it is given.
package app.nativetouch

class TouchRegions private constructor(
    val enabled: Boolean,
    val cleared: Boolean,
    val visible: Boolean,
    val rects: List<IntArray>,
) {
    class Builder {
        private var enabled = false
        private var cleared = false
        private var visible = false
        private val rects = ArrayList<IntArray>()

        fun enable(value: Boolean) = apply { enabled = value }
        fun clear(value: Boolean) = apply { cleared = value }
        fun visible(value: Boolean) = apply { visible = value }
        fun add(left: Int, top: Int, right: Int, bottom: Int) = apply { rects.add(intArrayOf(left, top, right, bottom)) }
        fun build() = TouchRegions(enabled, cleared, visible, rects.toList())
    }
}
