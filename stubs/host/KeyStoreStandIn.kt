/*
 * Stands in for the phone's Android Keystore under Robolectric, which has none: a JCA provider
 * named "AndroidKeyStore" with a key store that keeps secret keys in memory under their aliases,
 * and an AES key generator that takes a KeyGenParameterSpec and files the new key under the
 * spec's alias. Ciphers come from the JVM's own providers, so the keys carry their bytes.
 * TestApp installs one fresh provider per application.
 */
package com.telnotec.agnative.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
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
 * One provider instance owns one set of keys: the key store and the key generator it hands out
 * share [held], so a key generated for alias "vault" is found by `getKey("vault", null)` of any
 * KeyStore.getInstance("AndroidKeyStore") made after it.
 */
class KeyStoreStandIn : Provider(NAME, "1.0", "The phone's key store, in memory") {
    private class Held(val key: SecretKey, val made: Date)

    private val held = ConcurrentHashMap<String, Held>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    /** Secret keys only, as the app keeps; certificates and saving to a stream are not the phone's part here. */
    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.made
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            held[alias] = Held(key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys"), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            held[alias] = Held(SecretKeySpec(key, "AES"), Date())
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String) = held.containsKey(alias)
        override fun engineSize() = held.size
        override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the phone's key store is not saved to a stream")
        /** The keys live in memory for the run; load(null) finds them there, with nothing to read. */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        /** The phone answers getEntry(alias, null) with the secret key; the JDK default would ask for a password. */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            held[alias]?.let { KeyStore.SecretKeyEntry(it.key) }
    }

    /**
     * AES keys of the spec's size (256 bits when the spec names none). A key generated without a spec
     * (init by size only) has no alias and is not filed.
     */
    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("the phone's key store takes a KeyGenParameterSpec")
            alias = spec.keystoreAlias
            bits = spec.keySize.takeIf { it > 0 } ?: 256
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { held[it] = Held(key, Date()) }
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}
