/*
 * Wires the touch backend, presenter and event bus into one reader module. connect registers
 * discovery on the store, and discovery builds readers through createReader. Each reader then gets
 * a registrar that builds barcode scanners on demand. Readers and scanners share one device link,
 * and the lock, LED and presenter parts are tied to the payment session.
 */
package app.transaction

import card.reader.AccessibilityConfig
import app.contract.BarcodeScanner
import app.contract.BarcodeScannerMutator
import app.payment.PaymentSession
import app.payment2.EventBus
import app.payment2.PaymentPresenter
import app.reader.ReaderStore
import app.transaction.Reader
import app.scheduler.Scheduler
import payment.datecs.LedLightsManager
import payment.datecs.ReaderCallbacks
import payment.datecs.SystemUiLocker

class DatecsReader(
    private val params: ReaderInfo,
    private val presenter: PaymentPresenter,
    private val eventBus: EventBus,
    private val backend: TouchBackend,
    private val accessibilityConfig: AccessibilityConfig,
    private val barcodeScannerMutator: BarcodeScannerMutator,
    private val scheduler: Scheduler,
) : ReaderModule, ReaderCallbacks {

    private val lockController = SystemUiLocker(this, scheduler)

    /**
     * LED changes are forwarded to the backend's enabled flag.
     */
    private val ledLightsManager = LedLightsManager(
        {
            backend.setEnabled(it)
        },
        scheduler
    )

    /**
     * Lazy, so the transport is built once on first use and the same link is shared by every
     * reader and scanner.
     */
    private val deviceLink: DeviceLink by lazy {
        TouchV1Transport(scheduler, backend)
    }

    override val info: ReaderInfo
        get() = params

    override val transport: PaymentPresenter
        get() = presenter

    override fun createReader(): Reader {
        // Mode and configuration lookups are passed as function references, so the reader can
        // query the backend whenever it needs the lists.
        val reader = DatecsTouchReader(
            info.name,
            backend::availableAccessibilityModes,
            backend::availableConfigurationsForAccessibilityMode,
            scheduler,
            deviceLink,
        )
        reader.state.addListener(BarcodeScannerRegistrar(accessibilityConfig, ::createScanner), scheduler)
        return reader
    }

    override fun connect(store: ReaderStore, session: PaymentSession) {
        // Discovery runs on the scheduler and creates readers through createReader.
        store.state.addListener(TouchV1ReaderDiscovery(info, store, ::createReader), scheduler)
        lockController.bind(session)
        transport.onEvent(session)
        ledLightsManager.attach(session)
    }

    override fun getSession(): EventBus {
        return eventBus
    }

    /**
     * On connect all touch regions are removed, and on disconnect the regions read from the rects
     * provider are sent again.
     */
    override fun onConnected() {
        backend.clear()
    }

    override fun onDisconnected() {
        backend.sendRegions()
    }

    /**
     * Each call creates a new scanner, and that scanner registers itself on the shared device
     * link.
     */
    private fun createScanner(): BarcodeScanner {
        return BarcodeScannerImpl(info.tag, barcodeScannerMutator, deviceLink, scheduler)
    }
}
