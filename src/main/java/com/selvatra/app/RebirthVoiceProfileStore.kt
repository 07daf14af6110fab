/*
 * Keeps voice profiles in private SharedPreferences as one JSON array string under "profiles",
 * plus the active profile's id under "active_id". Each operation re-reads and re-parses the whole
 * list through all(). saveNew and delete write the array and the active id together through
 * persist. saveNew makes the new profile active, and delete hands the active role to the first
 * remaining profile.
 */
package com.selvatra.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

internal class RebirthVoiceProfileStore(context: Context) {
    /**
     * The application context keeps the store from holding an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("rebirth_voice_profiles", Context.MODE_PRIVATE)

    /**
     * A parse failure in any entry makes the whole result an empty list rather than throwing.
     */
    fun all(): List<RebirthVoiceProfile> = runCatching {
        val array = JSONArray(prefs.getString("profiles", "[]"))
        (0 until array.length()).map { RebirthVoiceProfile.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun active(): RebirthVoiceProfile? {
        // Returns null when no id is stored or when the stored id matches no parsed profile.
        val activeId = prefs.getString("active_id", null) ?: return null
        return all().firstOrNull { it.id == activeId }
    }

    fun saveNew(
        speakerId: Int,
        speed: Float,
        pitchSemitones: Float,
        warmth: Float,
        brightness: Float,
        body: Float,
        presence: Float,
        softness: Float,
        dynamics: Float,
        volume: Float,
    ): RebirthVoiceProfile {
        val profiles = all().toMutableList()
        // Next number after the highest existing "Voice N" name.
        val next = (profiles.mapNotNull { it.displayName.removePrefix("Voice ").toIntOrNull() }.maxOrNull() ?: 0) + 1
        // With names Voice 1 and Voice 3, next is 4, and a name like Custom is skipped. The values
        // passed in are stored without clamping.
        val profile = RebirthVoiceProfile(
            id = UUID.randomUUID().toString(),
            displayName = "Voice $next",
            speakerId = speakerId,
            speed = speed,
            pitchSemitones = pitchSemitones,
            warmth = warmth,
            brightness = brightness,
            body = body,
            presence = presence,
            softness = softness,
            dynamics = dynamics,
            volume = volume,
        )
        profiles += profile
        persist(profiles, profile.id)
        return profile
    }

    fun activate(id: String) {
        // An id not found in the stored list is silently ignored.
        if (all().any { it.id == id }) prefs.edit().putString("active_id", id).apply()
    }

    fun delete(id: String) {
        val profiles = all().filterNot { it.id == id }
        val activeId = prefs.getString("active_id", null)
        // Deleting the active profile from [A, B] leaves [B] with B active. Deleting the last
        // profile clears active_id, and deleting a non-active profile keeps the current one.
        val nextActive = if (activeId == id) profiles.firstOrNull()?.id else activeId
        persist(profiles, nextActive)
    }

    private fun persist(profiles: List<RebirthVoiceProfile>, activeId: String?) {
        val array = JSONArray()
        profiles.forEach { array.put(it.toJson()) }
        val editor = prefs.edit().putString("profiles", array.toString())
        // A null activeId removes the key instead of storing a value.
        if (activeId == null) editor.remove("active_id") else editor.putString("active_id", activeId)
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following all() sees the new list.
        editor.apply()
    }
}
