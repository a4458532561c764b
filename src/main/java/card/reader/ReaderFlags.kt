/*
 * Holds five reader option flags and converts them to and from a Long bitmask, one bit each from
 * 0x01 to 0x10 in constructor order. fromBitmask ignores bits above 0x10, so a round trip keeps
 * only the low five bits.
 */
package card.reader

class ReaderFlags(val flag1: Boolean, val ctls: Boolean, val flag4: Boolean, val flag8: Boolean, val flag16: Boolean) {
    companion object Factory {
        fun fromBitmask(flags: Long): ReaderFlags {
            return ReaderFlags(
                ((flags.and(0x01)) != 0L),
                ((flags.and(0x02)) != 0L),
                ((flags.and(0x04)) != 0L),
                ((flags.and(0x08)) != 0L),
                ((flags.and(0x10)) != 0L))
        }
    }

    fun toBitmask(): Long {
        var mask = 0L
        if (flag1) mask = mask.or(0x01)
        if (ctls) mask = mask.or(0x02)
        if (flag4) mask = mask.or(0x04)
        if (flag8) mask = mask.or(0x08)
        if (flag16) mask = mask.or(0x10)
        return mask
    }
}
