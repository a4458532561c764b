package summary

import card.reader.DatecsVersion
import card.reader.DeviceColor
import card.reader.Level2

/**
 * One row of the paired-reader list: the reader's model, colour and name, and the id it is
 * clicked by ([title]). A paired reader also has its battery level and a badge.
 */
sealed class ReaderSummary(val info: Info, val title: String) {

    class Info(val version: DatecsVersion, val variant: DeviceColor, val name: String)

    class Unpaired(info: Info, title: String) : ReaderSummary(info, title)

    class Ordered(info: Info, title: String) : ReaderSummary(info, title)

    class Paired(info: Info, title: String, val level: Level2, val badge: Badge) : ReaderSummary(info, title)
}

/** What a paired reader's row flags: nothing, or an error, a warning or a note. */
sealed class Badge {
    object EmptyBadge : Badge()
    object NoBadge : Badge()
    object ErrorBadge : Badge()
    object WarningBadge : Badge()
    object InfoBadge : Badge()
}
