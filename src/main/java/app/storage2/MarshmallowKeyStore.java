/*
 * Stores raw AES keys in the Android keystore for AES/CBC/NoPadding use and reads them back as
 * SecretKey objects. Checked keystore exceptions are rethrown without wrapping.
 */
package app.storage2;

import android.annotation.TargetApi;
import android.security.keystore.KeyProtection;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(23)
public final class MarshmallowKeyStore extends AbstractKeyStore {

    @Override
    public void putKey(final String key, final byte[] entry) {
        try {
            // The value 3 combines the keystore's encrypt and decrypt purpose flags, 1 and 2, so
            // the key serves both directions.
            KeyProtection.Builder builder = new KeyProtection.Builder(3);

            String[] options = new String[]{"CBC"};
            builder = builder.setBlockModes(options);
            options = new String[]{"NoPadding"};
            // With NoPadding, data must come in whole 16-byte blocks. Turning randomized
            // encryption off lets the cipher start with an IV the caller chooses instead of one
            // the keystore picks.
            final KeyProtection protection = builder.setEncryptionPaddings(options).setRandomizedEncryptionRequired(false).build();

            this.getKeyStore().setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(entry, "AES")), protection);
        } catch (final Throwable t) {
            throw MarshmallowKeyStore.<RuntimeException>rethrowUnchecked(t);
        }
    }

    @Override
    public SecretKey getKey(final String key) {
        try {
            final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)this.getKeyStore().getEntry(key, null);

            // An unknown alias gives a null entry and therefore a null key.
            return(entry != null ? entry.getSecretKey() : null);
        } catch (final Throwable t) {
            throw MarshmallowKeyStore.<RuntimeException>rethrowUnchecked(t);
        }
    }

    public MarshmallowKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        super(KeyStore.getInstance("AndroidKeyStore"));
        // The Android keystore must be loaded once, with no parameter, before any entry can be
        // read or written.
        this.getKeyStore().load(null);
    }

    // Rethrows checked exceptions as they are, without wrapping them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws E {
        throw (E) t;
    }
}
