/*
 * Abstracts storing a raw key per card id and getting a CipherEngine for it. The factory picks the
 * Android keystore implementation on Marshmallow and later, and on older platforms a BouncyCastle
 * keystore named by the caller.
 */
package app.storage2;

import android.content.Context;

import java.security.KeyStore;

import app.platform.ApiLevel;
import app.platform.Platform;
import statemachine.PairingCrypto;

public interface KeyStoreProvider {

    public void storeKey(final String cardId, final byte[] key);

    public CipherEngine createCipher(final String cardId);

    public PairingCrypto createStore();

    public static final class KeyStoreProviderFactory {

        public static final KeyStoreProviderFactory instance = new KeyStoreProviderFactory();

        public final KeyStoreProvider create(final Context ctx, final String name) {
            try {
                return(Platform.DEFAULT.getDeviceInfo().isAtLeast(ApiLevel.Marshmallow) ? (KeyStoreProvider)new MarshmallowKeyStore() : (KeyStoreProvider)new BouncyCastleKeyStore(ctx, name, KeyStore.getInstance("BouncyCastle")));
            } catch (final Throwable t) {
                // Any failure, such as a missing keystore type, reaches the caller as the original
                // exception. The throw keyword here only satisfies the compiler, because
                // rethrowUnchecked never returns.
                throw KeyStoreProviderFactory.<RuntimeException>rethrowUnchecked(t);
            }
        }

        private KeyStoreProviderFactory() {
        }

        // Rethrows checked exceptions as they are, without wrapping them.
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws E {
            throw (E) t;
        }
    }

    public static final KeyStoreProviderFactory factory = KeyStoreProviderFactory.instance;

}
