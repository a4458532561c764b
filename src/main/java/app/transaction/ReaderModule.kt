/*
 * Declares what a reader module offers and builds one from the device's reader info. The factory
 * returns a Datecs touch reader only when the info says the device is supported. In that case it
 * assembles the item source, event bus, presenter and barcode mutator around a single backend.
 * Otherwise it returns an UnsupportedReader built from the same info. The factory is reachable
 * only through its single shared instance.
 */
package app.transaction

import android.content.Context
import app.analytics.Analytics
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import app.contract.BarcodeScannerMutator
import app.nativetouch.AvailableModes
import app.payment.PaymentSession
import app.payment2.EventBus
import app.payment2.ItemSource
import app.payment2.PaymentPresenter
import app.platform.Platform
import app.reader.ReaderStore
import app.transaction.Reader
import app.scheduler.Scheduler

interface ReaderModule {

    val info: ReaderInfo

    val transport: PaymentPresenter

    fun createReader(): Reader

    fun connect(store: ReaderStore, session: PaymentSession)

    fun getSession(): EventBus

    class Factory private constructor() {

        fun create(
            context: Context,
            analytics: Analytics,
            accessibilityConfig: AccessibilityConfig,
            scheduler: Scheduler,
        ): ReaderModule {
            val params = ReaderInfo.FACTORY.from(context)

            val reader = if (params.isSupported) {
                // Native modes are initialised before the backend is built, and the backend itself
                // receives null for its modes.
                AvailableModes.init(context)

                val backend = DatecsTouchBackend(
                    null, context,
                    RectsProvider.FACTORY.create(context),
                    Platform.DEFAULT.clock,
                )

                // Mode names must equal AccessibilityFeature constant names, because valueOf
                // throws IllegalArgumentException for an unknown name.
                val itemSource = ItemSource.create(context) { backend.availableAccessibilityModes().map { AccessibilityFeature.valueOf(it.name) } }
                // The lookup is passed by reference, so configurations are read from the backend
                // each time they are asked for.
                val eventBus = EventBus.create(itemSource, backend::availableConfigurationsForAccessibilityMode)
                val presenter = PaymentPresenter.create(context, backend, scheduler)
                val barcodeScannerMutator = BarcodeScannerMutator.create(params.tag, analytics)
                DatecsReader(params, presenter, eventBus, backend, accessibilityConfig, barcodeScannerMutator, scheduler)
            } else {
                UnsupportedReader(params)
            }

            return reader
        }

        companion object {

            val INSTANCE: Factory = Factory()
        }
    }

    companion object {

        val FACTORY: Factory = Factory.INSTANCE
    }
}
