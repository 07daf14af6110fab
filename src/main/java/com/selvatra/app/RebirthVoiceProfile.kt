/*
 * Holds one saved voice setting and converts it to and from a JSON object with snake_case keys.
 * fromJson fills missing keys with defaults and clamps every numeric field into a fixed range.
 * schema_version and model are written by toJson but not read back, so a loaded profile carries
 * the constructor defaults.
 */
package com.selvatra.app

import org.json.JSONObject

/**
 * The constructor does no range checking; only fromJson clamps values.
 */
data class RebirthVoiceProfile(
    val id: String,
    val displayName: String,
    val speakerId: Int,
    val speed: Float,
    val pitchSemitones: Float,
    val warmth: Float,
    val brightness: Float,
    val body: Float = 0f,
    val presence: Float = 0f,
    val softness: Float = 0f,
    val dynamics: Float = 0f,
    val volume: Float,
    val schemaVersion: Int = 2,
    val model: String = "kitten-micro-v0.8",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("display_name", displayName)
        .put("speaker_id", speakerId)
        .put("speed", speed.toDouble())
        .put("pitch_semitones", pitchSemitones.toDouble())
        .put("warmth", warmth.toDouble())
        .put("brightness", brightness.toDouble())
        .put("body", body.toDouble())
        .put("presence", presence.toDouble())
        .put("softness", softness.toDouble())
        .put("dynamics", dynamics.toDouble())
        .put("volume", volume.toDouble())
        .put("schema_version", schemaVersion)
        .put("model", model)

    companion object {
        // Missing or non-numeric keys take the opt default, then each value is clamped: speed 2.5
        // becomes 1.8, speaker_id 9 becomes 6, and a missing volume becomes 0.72.
        fun fromJson(value: JSONObject): RebirthVoiceProfile = RebirthVoiceProfile(
            id = value.optString("id"),
            displayName = value.optString("display_name"),
            speakerId = value.optInt("speaker_id", 0).coerceIn(0, 6),
            speed = value.optDouble("speed", 1.0).toFloat().coerceIn(0.6f, 1.8f),
            pitchSemitones = value.optDouble("pitch_semitones", 0.0).toFloat().coerceIn(-3f, 3f),
            warmth = value.optDouble("warmth", 0.0).toFloat().coerceIn(0f, 2f),
            brightness = value.optDouble("brightness", 0.0).toFloat().coerceIn(0f, 2f),
            body = value.optDouble("body", 0.0).toFloat().coerceIn(0f, 2f),
            presence = value.optDouble("presence", 0.0).toFloat().coerceIn(0f, 2f),
            softness = value.optDouble("softness", 0.0).toFloat().coerceIn(0f, 2f),
            dynamics = value.optDouble("dynamics", 0.0).toFloat().coerceIn(0f, 2f),
            volume = value.optDouble("volume", 0.72).toFloat().coerceIn(0.16f, 0.8f),
        )
    }
}
