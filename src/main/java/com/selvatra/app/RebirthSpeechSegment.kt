/*
 * Holds one chunk of spoken text, its voice settings, and the silence that follows it.
 */
package com.selvatra.app

data class RebirthSpeechSegment(
    val text: String,
    val style: String = "neutral",
    val speed: Float = 1f,
    val pitch: Float = 1f,
    val volume: Float = 1f,
    val pauseAfterMs: Long = 0L,
)
