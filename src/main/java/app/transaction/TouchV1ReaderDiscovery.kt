/*
 * Listens to reader-store states. When the store is empty, or holds readers but none under this
 * reader's tag, it builds a Touch V1 device description and saves it under that tag, together with
 * a session from the provider.
 */
package app.transaction

import app.reader.ReaderStore
import app.state2.StateListener
import card.reader.Device
import card.reader.DeviceColor
import card.reader.DatecsVersion
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.StateMachine

class TouchV1ReaderDiscovery(
    private val readerInfo: ReaderInfo,
    private val eventBus: ReaderStore,
    private val sessionProvider: () -> StateMachine
) : StateListener<ReaderStore.State> {
    override fun onChanged(state: ReaderStore.State) {
        when (state) {
            is ReaderStore.State.HasReaders -> {
                // A reader already stored under the same tag stops here, so an existing entry is
                // never overwritten.
                if (state.readers.any { it.key == readerInfo.tag })
                    return
            }
            is ReaderStore.State.Empty -> {
                // Continue below
            }
            else -> return
        }

        val device = Device(
            DatecsVersion.DatecsTouchV1,
            readerInfo.name,
            DeviceColor.Unknown,
            "",
            ReaderFlags(
                false,
                true,
                false,
                true,
                false
            ),
            ReaderSoftwareInfo(0, "", "")
        )
        // sessionProvider is called only on this save path.
        eventBus.dispatch(ReaderStore.Action.Save(readerInfo.tag, device, sessionProvider()))
    }
}
