/*
 * Base key store that adds a ":KEY" suffix to every alias and turns a stored secret key into a
 * CipherEngine. Subclasses supply only the raw putKey and getKey calls against the wrapped
 * java.security.KeyStore.
 */
package app.storage2;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import statemachine.PairingCrypto;
import statemachine.RequestParams;

public abstract class AbstractKeyStore implements KeyStoreProvider {

    public abstract void putKey(final String key, final byte[] entry);

    public abstract SecretKey getKey(final String key);

    @Override
    public void storeKey(final String key, final byte[] value) {
        putKey(key + ":KEY", value);
    }

    @Override
    public CipherEngine createCipher(final String tag) {
        // Uses the same suffix as storeKey, so storeKey("a", bytes) followed by createCipher("a")
        // finds the alias "a:KEY". When no key is stored under that alias, the result is null
        // rather than an exception.
        final String alias = tag + ":KEY";
        final SecretKey key = this.getKey(alias);
        final CipherEngine cipher;
        if(key != null) {
           cipher = new KeyCipherEngine(key);
        }
        else
        {
           cipher = null;
        }

        return(cipher);
    }

    @Override
    public PairingCrypto createStore() {
        return(new RequestParams());
    }

    public AbstractKeyStore(final KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public final KeyStore getKeyStore() {
        return(this.keyStore);
    }

    private final KeyStore keyStore;
}
