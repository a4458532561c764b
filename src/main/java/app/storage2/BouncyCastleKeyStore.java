/*
 * Keeps reader keys as AES secret entries in the given KeyStore, which lives in an app file. The
 * constructor loads that file or starts the store empty, getKey reads entries, and putKey adds one
 * and then writes the whole store back to the file.
 */
package app.storage2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reader keys before Android 6: a keystore kept in the app's file "{name}", opened and saved with
 * the storage password.
 */
public final class BouncyCastleKeyStore extends AbstractKeyStore {

    private final File file;
    /**
     * The file name's characters, used as the password for the whole store and for each entry.
     */
    private final char[] password;

    @Override
    public void putKey(final String key, final byte[] entry) {
        try {
            this.getKeyStore().setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(entry, "AES")), new KeyStore.PasswordProtection(this.password));
            // Each put rewrites the complete file, so a key outlasts the process only once this
            // write finishes; any failure, in the entry or in the write, becomes an
            // IllegalStateException.
            try (OutputStream out = new FileOutputStream(this.file)) {
                this.getKeyStore().store(out, this.password);
            }
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public SecretKey getKey(final String key) {
        try {
            final KeyStore.Entry entry = this.getKeyStore().getEntry(key, new KeyStore.PasswordProtection(this.password));
            // A missing alias gives a null entry, so both that case and a non-secret entry return
            // null.
            return(entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry)entry).getSecretKey() : null);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public BouncyCastleKeyStore(final Context ctx, final String name, final KeyStore keyStore) throws Exception {
        super(keyStore);
        this.file = ctx.getFileStreamPath(name);
        this.password = name.toCharArray();
        // Without a file, load(null, ...) starts an empty store, which a KeyStore needs before any
        // entry call.
        if (this.file.exists()) {
            try (InputStream in = new FileInputStream(this.file)) {
                keyStore.load(in, this.password);
            }
        } else {
            keyStore.load(null, this.password);
        }
    }
}
