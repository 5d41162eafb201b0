/*
 * Stand-in for the phone's hardware-backed "AndroidKeyStore" JCA provider, which neither the JVM
 * nor Robolectric has. It keeps AES keys in memory for the life of the process: a KeyStore that
 * answers load, containsAlias, getKey, getEntry and aliases, and an AES KeyGenerator that takes an
 * android.security.keystore.KeyGenParameterSpec (its alias and key size) and stores the new key
 * under that alias. The keys are plain JCE keys, so ciphers come from the JVM's own providers.
 * It is installed by the tests and by the start under Robolectric, never by the app itself.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider once. A provider of that name left by another Robolectric sandbox
     * (another class loader) is replaced, because its classes don't know this sandbox's spec.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val existing = Security.getProvider(PROVIDER_NAME)
        if (existing is AndroidKeyStoreProvider) return
        if (existing != null) Security.removeProvider(PROVIDER_NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.PROVIDER_NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
    }
}

/** Reads only; keys enter through the key generator. The remaining engine calls are unused. */
class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineDeleteEntry(alias: String) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCreationDate(alias: String): Date? = null

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the vault")
}

class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySizeBits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        random?.let { this.random = it }
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        alias = spec.keystoreAlias
        if (spec.keySize > 0) keySizeBits = spec.keySize
        random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        keySizeBits = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        require(keySizeBits in setOf(128, 192, 256)) { "unsupported AES key size $keySizeBits" }
        val key = SecretKeySpec(ByteArray(keySizeBits / 8).also { random.nextBytes(it) }, "AES")
        alias?.let { AndroidKeyStoreStandIn.keys[it] = key }
        return key
    }
}
