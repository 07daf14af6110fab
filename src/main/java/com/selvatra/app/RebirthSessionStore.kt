/*
 * Persists one login session in private shared preferences as AES-GCM ciphertext under an Android
 * Keystore key, and keeps a random device id beside it. save wraps the session JSON in an envelope
 * holding the Base64 IV and ciphertext. load reverses this and deletes the entry on any
 * decryption, parsing or expiry failure, so callers see either a usable session or null. Each
 * public method locks the instance, and updateMode re-enters that lock through load and save.
 */
package com.selvatra.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import java.security.KeyStore
import java.util.UUID

class RebirthSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun load(): RebirthSession? {
        // With no stored entry, load returns null without touching preferences.
        val encrypted = prefs.getString(SESSION, null) ?: return null
        return runCatching {
            val envelope = JSONObject(encrypted)
            val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
            val cipherText = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            val json = JSONObject(String(cipher.doFinal(cipherText), Charsets.UTF_8))
            RebirthSession(
                accessToken = json.getString("access_token"),
                username = json.optString("username"),
                expiresAtEpochMs = json.getLong("expires_at_epoch_ms"),
                projectionMode = json.optString("projection_mode", "projection"),
            )
        }.getOrNull()?.takeIf { it.isUsable() } ?: run { clear(); null }
    }

    @Synchronized
    fun save(session: RebirthSession) {
        val plaintext = JSONObject()
            .put("access_token", session.accessToken)
            .put("username", session.username)
            .put("expires_at_epoch_ms", session.expiresAtEpochMs)
            .put("projection_mode", session.projectionMode)
            .toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed: the Keystore key requires randomized encryption by default, so the
        // cipher makes a fresh IV for each save, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val envelope = JSONObject()
            .put("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .put("ciphertext", Base64.encodeToString(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
        prefs.edit().putString(SESSION, envelope.toString()).apply()
    }

    @Synchronized
    fun updateMode(mode: String) {
        // With no usable session nothing is saved, and the mode change is dropped.
        load()?.let { save(it.copy(projectionMode = mode)) }
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(SESSION).apply()
    }

    @Synchronized
    fun deviceId(): String {
        // A stored id shorter than 8 characters is treated as absent and replaced.
        prefs.getString(DEVICE_ID, null)?.takeIf { it.length >= 8 }?.let { return it }
        val value = "android-${UUID.randomUUID()}"
        // commit writes synchronously, so the id is persisted before it is returned and reused by
        // later calls.
        prefs.edit().putString(DEVICE_ID, value).commit()
        return value
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val PREFS = "rebirth_native_session_v1"
        private const val SESSION = "encrypted_session"
        private const val DEVICE_ID = "device_id"
        private const val KEY_ALIAS = "rebirth_native_session_key_v1"
    }
}
