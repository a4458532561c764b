package card.reader

sealed class Level2 {

    companion object Factory {
        /**
         * Factory method, returns Unknown unless the percent value is within 0..100
         */
        fun create(isFlagged: Boolean, percent: Int): Level2 {
            // Any percent outside 0..100 yields Unknown whatever the flag.
            return when {
                percent in 0..100 && isFlagged -> RangedFlagged(percent)
                percent in 0..100 && !isFlagged -> Ranged(percent)
                else -> Unknown
            }
        }
    }

    // (percent is 0..100)
    class Ranged(val percent: Int) : Level2()

    // (percent is 0..100)
    class RangedFlagged(val percent: Int) : Level2()

    object Unknown : Level2()
}
