// Stand-in for the device's Android key store ("AndroidKeyStore" JCA provider), which the JVM
// under Robolectric lacks: EC key pairs generated from a KeyGenParameterSpec, kept in memory by
// alias, each with a certificate that carries its public key; secret keys imported as entries
// (with their KeyProtection), kept in memory by alias.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

/**
 * Registers under the name "AndroidKeyStore" a key store and an EC key-pair generator that share
 * two in-memory alias maps, so keys last only for the process and install() empties them; unlike
 * the device's store, generated private keys are ordinary software keys, and the spec's purposes
 * and user-authentication rules are not enforced.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the Android key store") {

    init {
        put("KeyStore.$NAME", StandInKeyStoreSpi::class.java.name)
        put("KeyPairGenerator.EC", StandInEcKeyPairGeneratorSpi::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        internal val entries = ConcurrentHashMap<String, KeyPair>()

        internal val secretKeys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider once, with no keys. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
            entries.clear()
            secretKeys.clear()
        }
    }
}

/** A certificate that only carries its public key, as the key store hands one out per key pair. */
class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getEncoded(): ByteArray = key.encoded
    /**
     * Accepts any key without checking, where a real X.509 certificate from the Android key store
     * throws on a bad signature.
     */
    override fun verify(key: PublicKey) = Unit
    override fun verify(key: PublicKey, sigProvider: String) = Unit
    override fun toString(): String = "StandInCertificate($key)"
    override fun getPublicKey(): PublicKey = key
}

class StandInKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private ?: AndroidKeyStoreStandIn.secretKeys[alias]
    override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
        if (entry is KeyStore.SecretKeyEntry) AndroidKeyStoreStandIn.secretKeys[alias] = entry.secretKey
        else super.engineSetEntry(alias, entry, protParam)
    }
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        AndroidKeyStoreStandIn.secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) } ?: super.engineGetEntry(alias, protParam)
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { StandInCertificate(it.public) }
    /**
     * Gives the time of the call rather than when the key was made, and null for secret keys.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are only generated in the key store")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are only generated in the key store")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are only generated in the key store")
    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
        AndroidKeyStoreStandIn.secretKeys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList() + AndroidKeyStoreStandIn.secretKeys.keys)
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias) || AndroidKeyStoreStandIn.secretKeys.containsKey(alias)
    override fun engineSize(): Int = entries.size + AndroidKeyStoreStandIn.secretKeys.size
    override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class StandInEcKeyPairGeneratorSpi : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
    }

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "not initialized" }
        val curve = (spec.algorithmParameterSpec as? ECGenParameterSpec)?.name
        // The first provider that makes EC keys (this one comes last).
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec(curve ?: "secp256r1"))
        return generator.generateKeyPair().also { AndroidKeyStoreStandIn.entries[spec.keystoreAlias] = it }
    }
}
