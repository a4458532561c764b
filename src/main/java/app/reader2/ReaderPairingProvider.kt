/*
 * Builds reader pairing sessions from one shared set of store, analytics, scanner, key store,
 * account and scheduler dependencies. Each createScanner call starts a new ReaderSession with a
 * fresh random UUID. The session gets the private create methods as function references rather
 * than built objects, so each info loader, model picker, reader scanner or bonder exists only once
 * the session invokes its factory.
 */
package app.reader2

import app.analytics.Analytics
import app.auth3.Account
import app.bluetooth.Scanner
import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.state2.StateFlow
import app.storage2.KeyStoreProvider
import card.reader.Analytics as CardReaderAnalytics
import card.reader.DatecsVersion
import java.util.UUID

/**
 * All constructor dependencies are shared by every session and helper this provider creates.
 */
class ReaderPairingProvider(
    private val readerStore: ReaderStore,
    private val analytics: Analytics,
    private val readerAnalytics: CardReaderAnalytics,
    private val keyStoreProvider: KeyStoreProvider,
    private val scanner: Scanner,
    private val accountState: StateFlow<Account>,
    private val scheduler: Scheduler
) : ScannerFactory {

    /**
     * A new UUID per call means two sessions from the same provider never share an identifier.
     */
    override fun createScanner() = ReaderSession.create(
        UUID.randomUUID(), readerStore, analytics, ::createInfoLoader,
        ::createModelPicker, ::createReaderScanner, ::createBonder, scheduler)

    /**
     * The bonder is built for the given model from the scanned device's name, address and
     * colour.
     */
    private fun createBonder(model: DatecsVersion, device: ScanResultInfo): BonderState {
        return BonderState.create(
            scanner, readerStore, keyStoreProvider, model, device.name, device.address,
            device.productColor)
    }

    private fun createInfoLoader(): ReadersInfoLoaderState {
        return ReadersInfoLoaderState.create(scheduler, readerAnalytics, readerStore)
    }

    /**
     * The picker receives the same createReaderScanner reference as the session, so both build
     * scanners through one path.
     */
    private fun createModelPicker(): ReaderModelPicker {
        return ReaderModelPicker.create(
            accountState,
            scheduler,
            ::createReaderScanner)
    }

    private fun createReaderScanner(model: DatecsVersion): ReaderScanner {
        return ReaderScanner.create(model, scanner, readerAnalytics)
    }

}
