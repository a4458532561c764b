/*
 * Tracks which dots of a pager indicator fall in a visible window of at most maxVisibleDots and
 * stores a DotState for each index in totalDots. The constructor builds the first window around
 * the starting selection. select then slides the window only when the selection reaches or passes
 * one of its ends, and rewrites every map entry in place, so callers read the states from that
 * shared map.
 */
package app.widget.pager

class OttoPagerIndicatorVisibleWindow(private val maxVisibleDots: Int = 0,
                    val totalDots: MutableMap<Int, DotState> = mutableMapOf(),
                    private var lastSelectedDotIndex: Int = 0,
                    private var lastVisibleDotsIndexes: ArrayList<Int> = arrayListOf(),
                    private var currentSelectedDotIndex: Int = 0,
                    private val currentVisibleDotsIndexes: ArrayList<Int> = arrayListOf()) {

    init {
        updateWindow()
    }

    /**
     * Example with maxVisibleDots 5, ten dots and selection 6: end becomes 7 and start 3, giving
     * window 3..7. With selection 2 the window is 0..4.
     */
    private fun updateWindow() {
        var startIndex = 0
        val endIndex: Int
        if (currentSelectedDotIndex >= maxVisibleDots - 1) {
            endIndex = Math.min(currentSelectedDotIndex + 1, totalDots.size - 1)
            startIndex = endIndex - maxVisibleDots + 1
        } else endIndex = maxVisibleDots - 1

        setVisibleRange(startIndex, endIndex)
        updateDotStates()
    }

    /**
     * Keys are compared with totalDots.size - 1, so they are expected to be 0 to size-1. With
     * window 3..7 of ten dots and selection 6: 3 and 7 are EDGE, 4 and 5 NORMAL, 6 SELECTED, the
     * rest HIDDEN. A window end at 0 or the last index stays NORMAL.
     */
    private fun updateDotStates() {
        for (index in totalDots.keys) {
            when {
                index == currentSelectedDotIndex -> totalDots.put(index, DotState.SELECTED)
                index == currentVisibleDotsIndexes.first() && currentVisibleDotsIndexes.first() != 0 ->
                    totalDots.put(index, DotState.EDGE)
                index == currentVisibleDotsIndexes.last() && currentVisibleDotsIndexes.last() != totalDots.size - 1 ->
                    totalDots.put(index, DotState.EDGE)
                index in currentVisibleDotsIndexes.first()..currentVisibleDotsIndexes.last() ->
                    totalDots.put(index, DotState.NORMAL)
                else -> totalDots.put(index, DotState.HIDDEN)
            }
        }
    }

    /**
     * After this, lastVisibleDotsIndexes refers to the same list object as
     * currentVisibleDotsIndexes. An empty range leaves that list empty.
     */
    private fun setVisibleRange(newStartIndex: Int, newEndIndex: Int) {
        currentVisibleDotsIndexes.clear()
        if (newStartIndex <= newEndIndex) {
            for (i in newStartIndex..newEndIndex) {
                currentVisibleDotsIndexes.add(i)
            }
        }
        lastVisibleDotsIndexes = currentVisibleDotsIndexes
    }

    /**
     * Selecting a window end that is not the list end, or anything beyond it, shifts the window by
     * one. With window 3..7 of ten dots, selecting 7 gives end 8 and window 4..8; selecting 4 from
     * there gives start 3 and window 3..7. Inside the window, only states change.
     */
    fun select(newIndex: Int) {
        currentSelectedDotIndex = newIndex
        val selectedIndexIsAboveVisible = newIndex != totalDots.size - 1 && newIndex == lastVisibleDotsIndexes.last() || newIndex > lastVisibleDotsIndexes.last()
        val selectedIndexIsLesserThanVisible = newIndex != 0 && newIndex == lastVisibleDotsIndexes.first() || newIndex < lastVisibleDotsIndexes.first()
        if (selectedIndexIsAboveVisible) {
            val endIndex = Math.min(newIndex + 1, totalDots.size - 1)
            setVisibleRange(endIndex - (maxVisibleDots - 1), endIndex)
        } else if (selectedIndexIsLesserThanVisible) {
            val startIndex = Math.max(newIndex - 1, 0)
            setVisibleRange(startIndex, startIndex + maxVisibleDots - 1)
        }
        updateDotStates()
        lastSelectedDotIndex = currentSelectedDotIndex
    }

    /**
     * Clamps a negative window start, possible when the window is computed against fewer dots than
     * maxVisibleDots, to 0.
     */
    val firstVisibleIndex: Int get() = Math.max(0, currentVisibleDotsIndexes.first())
    /**
     * Covers all six fields, including the mutable totalDots map that select rewrites, so the hash
     * changes after each selection.
     */
    override fun equals(other: Any?): Boolean = this === other ||
            other is OttoPagerIndicatorVisibleWindow && maxVisibleDots == other.maxVisibleDots && totalDots == other.totalDots &&
            lastSelectedDotIndex == other.lastSelectedDotIndex && lastVisibleDotsIndexes == other.lastVisibleDotsIndexes &&
            currentSelectedDotIndex == other.currentSelectedDotIndex && currentVisibleDotsIndexes == other.currentVisibleDotsIndexes

    override fun hashCode(): Int = ((((maxVisibleDots.hashCode() * 31 + totalDots.hashCode()) * 31 +
            lastSelectedDotIndex.hashCode()) * 31 + lastVisibleDotsIndexes.hashCode()) * 31 +
            currentSelectedDotIndex.hashCode()) * 31 + currentVisibleDotsIndexes.hashCode()

    override fun toString(): String = "OttoPagerIndicatorVisibleWindow(maxVisibleDots=$maxVisibleDots" +
            ", totalDots=$totalDots, lastSelectedDotIndex=$lastSelectedDotIndex" +
            ", lastVisibleDotsIndexes=$lastVisibleDotsIndexes" +
            ", currentSelectedDotIndex=$currentSelectedDotIndex" +
            ", currentVisibleDotsIndexes=$currentVisibleDotsIndexes)"

}
