// Stand-in for the device's AndroidKeyStore (absent under Robolectric): an in-memory JCA provider of that name holding AES keys made from a KeyGenParameterSpec.
package io.sybera.qwing.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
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

/**
 * The keys are ordinary [SecretKeySpec]s, so the platform's own "AES/GCM/NoPadding" ciphers use
 * them; they live as long as the process.
 */
object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers the provider; the start and tests call this before QwingApp is created. */
    @JvmStatic
    fun install() {
        if (Security.getProvider(NAME) is StubProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
        init {
            put("KeyStore.$NAME", StubKeyStore::class.java.name)
            put("KeyGenerator.AES", StubAesKeyGenerator::class.java.name)
        }
    }

    class StubKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.SecretKeyEntry(it.key) }
        /**
         * Certificate lookups always give null, since only secret keys are kept here;
         * AndroidKeyStore returns certificates for the key pairs it holds.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is SecretKey) throw KeyStoreException("only secret keys are kept")
            entries[alias] = Entry(key, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded key entries are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** AES keys of the spec's size (128 bits when unset), stored under the spec's alias. */
    class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val bits = spec.keySize.takeIf { it > 0 } ?: 128
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, and the
            // spec's purposes, block modes and user-authentication settings are ignored;
            // AndroidKeyStore keys give null from getEncoded and the platform enforces those
            // settings.
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            entries[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }
}
