package readers

import card.reader.Device

/**
 * What the reader store holds for one stored reader: its key (the tag it is stored under), the
 * device, and, while it installs software, where its update stands. The key tells readers apart.
 */
sealed class ReaderSummary {
    abstract val key: String
    abstract val device: Device

    /** The name the update notification tracks a reader under. */
    val name: String get() = key

    /** The reader reported itself removed (forgotten on the reader's side). */
    open val isRemoved: Boolean get() = false

    class Found(
        override val key: String,
        override val device: Device,
        override val isRemoved: Boolean = false,
    ) : ReaderSummary()

    class Update(
        override val key: String,
        override val device: Device,
        val status: ItemStatus,
    ) : ReaderSummary()
}
