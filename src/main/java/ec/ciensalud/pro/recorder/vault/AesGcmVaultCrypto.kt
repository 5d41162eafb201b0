/*
 * Encrypts and decrypts byte arrays with AES-GCM under a 256-bit key, which by default lives in
 * the Android Keystore. encrypt and decrypt handle the IV and the ciphertext-with-tag separately,
 * while encryptPacked and decryptPacked join them into one self-describing array. The key provider
 * is called on every operation, so both directions need the same key and the same associated data.
 */
package ec.ciensalud.pro.recorder.vault

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmVaultCrypto(
    private val secretKeyProvider: () -> SecretKey = { getOrCreateAndroidKeyStoreKey() },
) {
    private val secureRandom = SecureRandom()

    // The cipher gets no IV at init, so the provider picks a fresh random one on each call, as
    // Keystore keys require; it is read back from cipher.iv.
    fun encrypt(plaintext: ByteArray, associatedData: ByteArray? = null): EncryptedBlob {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeyProvider())
        // Null and empty associated data are treated the same. Decryption must pass the same
        // bytes, or the tag check throws.
        if (!associatedData.isNullOrEmpty()) {
            cipher.updateAAD(associatedData)
        }
        val ciphertext = cipher.doFinal(plaintext)
        return EncryptedBlob(
            iv = cipher.iv,
            ciphertextWithTag = ciphertext,
        )
    }

    fun decrypt(iv: ByteArray, ciphertextWithTag: ByteArray, associatedData: ByteArray? = null): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(TAG_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKeyProvider(), spec)
        if (!associatedData.isNullOrEmpty()) {
            cipher.updateAAD(associatedData)
        }
        return cipher.doFinal(ciphertextWithTag)
    }

    /** Formato empaquetado: [longitud del IV (1 byte)][IV][texto cifrado + tag]. */
    fun encryptPacked(plaintext: ByteArray, associatedData: ByteArray? = null): ByteArray {
        val blob = encrypt(plaintext, associatedData)
        // For example, a 12-byte IV and a 100-byte plaintext give 1 + 12 + 116 = 129 bytes,
        // because GCM appends a 16-byte tag.
        val packed = ByteBuffer.allocate(1 + blob.iv.size + blob.ciphertextWithTag.size)
        packed.put(blob.iv.size.toByte())
        packed.put(blob.iv)
        packed.put(blob.ciphertextWithTag)
        return packed.array()
    }

    fun decryptPacked(packed: ByteArray, associatedData: ByteArray? = null): ByteArray {
        require(packed.size > 1 + GCM_IV_SIZE) { "vault_ciphertext_truncated" }
        // The mask reads the length byte as unsigned, so bytes of 0x80 and above give 128 to 255
        // rather than negative numbers.
        val ivLen = packed[0].toInt() and 0xFF
        // The IV must be 12 to 16 bytes long, and at least one byte must follow the IV and the
        // 16-byte tag, so a 12-byte IV needs 30 bytes or more.
        require(ivLen in MIN_IV_LENGTH..MAX_IV_LENGTH && packed.size > 1 + ivLen + TAG_BITS / 8) {
            "vault_iv_invalid"
        }
        val iv = packed.copyOfRange(1, 1 + ivLen)
        val ciphertext = packed.copyOfRange(1 + ivLen, packed.size)
        return decrypt(iv, ciphertext, associatedData)
    }

    data class EncryptedBlob(
        val iv: ByteArray,
        val ciphertextWithTag: ByteArray,
    )

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_SIZE = 12
        private const val MIN_IV_LENGTH = GCM_IV_SIZE
        private const val MAX_IV_LENGTH = 16
        private const val TAG_BITS = 128
        private const val KEYSTORE_ALIAS = "ciensalud_mandil_blackbox_aes256_v1"

        fun generateEphemeralTestKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(256)
            return generator.generateKey()
        }

        /**
         * Synchronized on the companion, so two concurrent first calls cannot both generate a key
         * for the alias. A non-secret entry under the alias fails the cast and falls through to
         * generation.
         */
        @Synchronized
        fun getOrCreateAndroidKeyStoreKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { entry ->
                return entry.secretKey
            }

            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            val spec = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGenerator.init(spec)
            return keyGenerator.generateKey()
        }

        /**
         * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
         */
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            return buildString(digest.size * 2) {
                digest.forEach { b -> append("%02x".format(b)) }
            }
        }
    }
}

/** Null and empty associated data are treated alike by encrypt and decrypt. */
private fun ByteArray?.isNullOrEmpty(): Boolean = this == null || isEmpty()
