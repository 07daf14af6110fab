/*
 * Speaks text through one lazily created platform TextToSpeech engine and holds requests until
 * that engine is ready. speak scales speed, pitch and volume by a style name, clamps them and
 * posts the request to the main looper. There the request is either drained at once or starts
 * initialization. Initialization picks a voice, sets speech audio attributes and a progress
 * listener, then drains the queue. Each drained request takes transient ducking audio focus, which
 * is abandoned when the callback for the most recently queued utterance or pause arrives.
 */
package com.selvatra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID

object RebirthLocalSpeech {
    /**
     * Values are already multiplied by the style and clamped when built, so drainQueue applies
     * them unchanged.
     */
    private data class SpeechRequest(
        val text: String,
        val speed: Float,
        val pitch: Float,
        val volume: Float,
        val pauseAfterMs: Long,
        val style: String,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Filled by speak, emptied by drainQueue and cleared when engine setup fails, always inside
     * main-looper posts.
     */
    private val pending = ArrayDeque<SpeechRequest>()
    private var engine: TextToSpeech? = null
    /**
     * Together with initializing, makes initialize return early, so several speak calls before the
     * engine callback create only one engine.
     */
    private var ready = false
    private var initializing = false
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Id of the last item queued on the engine, including a trailing pause; releaseAfter compares
     * callbacks against it.
     */
    private var lastUtteranceId: String? = null

    fun speak(context: Context, text: String, speed: Float = 1f, pitch: Float = 1f, volume: Float = 1f, pauseAfterMs: Long = 0L, style: String = "neutral") {
        // Unknown or misspelled styles fall through to every multiplier's else branch, leaving the
        // caller's values unscaled.
        val normalizedStyle = style.trim().lowercase().take(32)
        val styleSpeedMultiplier = when (normalizedStyle) {
            "energetic", "excited" -> 1.12f
            "calm", "gentle" -> 0.92f
            "whisper" -> 0.88f
            "serious" -> 0.9f
            else -> 1f
        }
        val stylePitchMultiplier = when (normalizedStyle) {
            "energetic", "excited" -> 1.08f
            "serious" -> 0.92f
            "whisper" -> 1.04f
            else -> 1f
        }
        val styleVolumeMultiplier = when (normalizedStyle) {
            "whisper" -> 0.34f
            "gentle" -> 0.72f
            else -> 1f
        }
        val cleanText = text.trim().take(4_000)
        if (cleanText.isBlank()) return
        val appContext = context.applicationContext
        // For example, speed 1.9 with "energetic" gives 1.9 × 1.12 = 2.128, clamped to 2.0; volume
        // 1.0 with "whisper" becomes 0.34.
        val request = SpeechRequest(
            text = cleanText,
            speed = (speed * styleSpeedMultiplier).coerceIn(0.50f, 2.0f),
            pitch = (pitch * stylePitchMultiplier).coerceIn(0.50f, 2.0f),
            volume = (volume * styleVolumeMultiplier).coerceIn(0.0f, 1.0f),
            pauseAfterMs = pauseAfterMs.coerceIn(0L, 5_000L),
            style = normalizedStyle,
        )
        // The queue is mutated only on the main thread; the request waits here until the engine
        // reports success.
        mainHandler.post {
            pending.addLast(request)
            if (ready) {
                drainQueue(appContext)
            } else {
                initialize(appContext)
            }
        }
    }

    private fun initialize(context: Context) {
        if (initializing || ready) return
        initializing = true
        engine = TextToSpeech(context) { status ->
            mainHandler.post {
                initializing = false
                // On failure both flags end up false, so the next speak call tries to initialize a
                // new engine.
                ready = status == TextToSpeech.SUCCESS
                if (!ready) {
                    // Requests queued before the failure are dropped and never spoken.
                    pending.clear()
                    engine?.shutdown()
                    engine = null
                    return@post
                }
                engine?.language = Locale.getDefault()
                val defaultLocale = Locale.getDefault()
                // Prefer offline voices for the default language: best quality, then lowest latency, then name
                val selectedVoice = engine?.voices
                    ?.asSequence()
                    ?.filter { voice ->
                        !voice.isNetworkConnectionRequired &&
                            voice.locale.language.equals(defaultLocale.language, ignoreCase = true)
                    }
                    ?.sortedWith(compareByDescending<Voice> { it.quality }.thenBy { it.latency }.thenBy { it.name })
                    ?.firstOrNull()
                if (selectedVoice != null) {
                    engine?.voice = selectedVoice
                }
                engine?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                // onStart does nothing; only completion and error lead to releasing focus.
                engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    // Focus is given up on the main thread when the last queued utterance finishes or errors.
                    override fun onDone(utteranceId: String?) = releaseAfter(utteranceId)
                    @Deprecated("Deprecated in platform callback")
                    override fun onError(utteranceId: String?) = releaseAfter(utteranceId)
                })
                // Speaks everything that queued while the engine was starting.
                drainQueue(context)
            }
        }
    }

    private fun drainQueue(context: Context) {
        val tts = engine ?: return
        while (pending.isNotEmpty()) {
            val item = pending.removeFirst()
            // Requested again for every item; focusRequest keeps only the newest request object.
            requestAudioFocus(context)
            tts.setSpeechRate(item.speed)
            tts.setPitch(item.pitch)
            val utteranceId = "rebirth-${UUID.randomUUID()}"
            val params = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, item.volume)
            }
            // QUEUE_ADD appends behind anything already playing instead of interrupting it.
            tts.speak(item.text, TextToSpeech.QUEUE_ADD, params, utteranceId)
            lastUtteranceId = utteranceId
            if (item.pauseAfterMs > 0L) {
                tts.playSilentUtterance(item.pauseAfterMs, TextToSpeech.QUEUE_ADD, "$utteranceId-pause")
                // With a pause, the silent utterance becomes the last id, so focus is held until
                // the silence ends.
                lastUtteranceId = "$utteranceId-pause"
            }
        }
    }

    private fun requestAudioFocus(context: Context) {
        val manager = context.getSystemService(AudioManager::class.java)
        audioManager = manager
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener { }
            .build()
        focusRequest = request
        manager.requestAudioFocus(request)
    }

    private fun releaseAfter(utteranceId: String?) {
        // Callbacks for earlier items are ignored. If A and then B are queued, A's onDone keeps
        // focus and B's onDone releases it.
        mainHandler.post { if (utteranceId == lastUtteranceId) releaseAudioFocus() }
    }

    /**
     * Public and repeatable; if no focus request is held, it only clears the already-null field.
     */
    fun releaseAudioFocus() {
        audioManager?.let { manager ->
            focusRequest?.let { manager.abandonAudioFocusRequest(it) }
        }
        focusRequest = null
    }
}
