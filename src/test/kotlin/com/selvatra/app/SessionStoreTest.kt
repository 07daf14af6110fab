package com.selvatra.app

import com.selvatra.app.TestHost.app
import com.selvatra.stubs.AndroidKeyStoreStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val prefs get() = app.getSharedPreferences("rebirth_native_session_v1", 0)
    /**
     * A fresh store on every access proves that state comes from preferences.
     */
    private val store get() = RebirthSessionStore(app)
    private val session = RebirthSession("token-1", "ava", System.currentTimeMillis() + 60_000, "projection")

    @Before
    fun installKeyStore() = AndroidKeyStoreStub.install()

    @Test
    fun savedSessionsAreEncryptedAndComeBackWithTheirMode() {
        store.save(session)
        // The raw preference value must not contain the token in plain text.
        assertFalse(prefs.getString("encrypted_session", "")!!.contains("token-1"))
        assertEquals(session, store.load())
        store.updateMode("mirror")
        assertEquals(session.copy(projectionMode = "mirror"), store.load())
        store.clear()
        assertNull(store.load())
        // updateMode after clear does not bring a session back.
        store.updateMode("avatar")
        assertNull(store.load())
    }

    @Test
    fun expiredOrTamperedSessionsAreCleared() {
        // An already expired session loads as null, and its entry is deleted.
        store.save(session.copy(expiresAtEpochMs = System.currentTimeMillis() - 1))
        assertNull(store.load())
        assertFalse(prefs.contains("encrypted_session"))

        store.save(session)
        val envelope = JSONObject(prefs.getString("encrypted_session", null)!!)
        val cipherText = envelope.getString("ciphertext")
        // Changes only the first ciphertext character, switching between 'A' and 'B', so the
        // envelope stays valid JSON but no longer decrypts to the saved session.
        val flipped = (if (cipherText[0] == 'A') 'B' else 'A') + cipherText.drop(1)
        prefs.edit().putString("encrypted_session", envelope.put("ciphertext", flipped).toString()).commit()
        assertNull(store.load())
        assertFalse(prefs.contains("encrypted_session"))
    }

    @Test
    fun theDeviceIdIsStableAndAShortOneIsReplaced() {
        val id = store.deviceId()
        assertEquals(id, store.deviceId())
        assertEquals(id, RebirthSessionStore(app).deviceId())
        // A too-short stored id is replaced with a new one starting with "android-".
        prefs.edit().putString("device_id", "short").commit()
        assertNotEquals("short", store.deviceId())
        assertEquals(true, store.deviceId().startsWith("android-"))
    }
}
