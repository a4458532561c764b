/*
 * Produces ReaderSession objects through a singleton Factory. create() passes the store, both
 * analytics objects, the key store, scanner, account state and scheduler to a new
 * ReaderPairingProvider, which it returns as the ScannerFactory.
 */
package app.reader2;

import app.auth3.Account;
import app.bluetooth.Scanner;
import app.reader.ReaderStore;
import app.scheduler.Scheduler;
import app.state2.StateFlow;
import app.storage2.KeyStoreProvider;
import card.reader.Analytics;

public interface ScannerFactory {

    ReaderSession createScanner();

    /**
     * An interface constant, so ScannerFactory.FACTORY and Factory.INSTANCE refer to the same
     * object.
     */
    Factory FACTORY = Factory.INSTANCE;

    public final static class Factory {
        public static final Factory INSTANCE = new Factory();

        public final ScannerFactory create(final ReaderStore readerStore, final app.analytics.Analytics analytics,
                                     final Analytics cardAnalytics,
                                     final KeyStoreProvider keyStoreProvider, final Scanner scanner,
                                     final StateFlow<Account> auth, final Scheduler scheduler) {
        return new ReaderPairingProvider(readerStore, analytics, cardAnalytics, keyStoreProvider,
                scanner, auth, scheduler);}

        /**
         * The private constructor keeps INSTANCE as the only Factory.
         */
        private Factory() {};
    }

}
