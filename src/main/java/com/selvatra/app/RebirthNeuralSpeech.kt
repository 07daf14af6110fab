/*
 * Speaks text with an on-device sherpa-onnx OfflineTts model, and calls a caller-supplied fallback
 * when anything fails. All work goes onto one single-thread executor, which creates the shared
 * engine on first use (after copying the espeak-ng data out of assets), synthesizes, shapes and
 * plays the audio, and can later release the engine. Both speak and speakPlan turn a style name
 * and an optional voice profile into a speed, a gain, tone-shaping amounts and a pitch ratio.
 * shapeVoice edits the float samples in place, and a streaming float AudioTrack plays them while
 * its playback head is polled. Each run's outcome is recorded in the rebirth_app_preferences
 * SharedPreferences.
 */
package com.selvatra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.getOfflineTtsConfig
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign

object RebirthNeuralSpeech {
    private const val ENGINE_NAME = "kitten-micro-v0.8"
    private const val MODEL_DIR = "kitten-micro-en-v0_8"
    private const val MODEL_FILE = "model.onnx"
    /**
     * One worker thread runs all speech and release jobs, so they execute strictly in submission
     * order and never overlap, and engine is only created or cleared on that thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Volatile so that isLoaded, called from any thread, sees the worker thread's latest write.
     */
    @Volatile private var engine: OfflineTts? = null

    /**
     * Synthesized and shaped audio for one plan entry. Pitch is applied later by the AudioTrack,
     * not baked into the samples.
     */
    private data class PreparedSegment(
        val samples: FloatArray,
        val sampleRate: Int,
        val pitchRatio: Float,
        val pauseAfterMs: Long,
    )

    fun isLoaded(): Boolean = engine != null

    /**
     * Queued behind any pending speech, so a running request finishes with the engine before it is
     * freed; the next speak or speakPlan builds a new one.
     */
    fun releaseMemory() {
        executor.execute {
            // Clearing the field before release means a failing release still leaves the object
            // ready to recreate the engine; runCatching swallows that failure.
            val current = engine ?: return@execute
            engine = null
            runCatching { current.release() }
        }
    }

    /**
     * Synthesizes every segment first and only then plays them back to back, so nothing is heard
     * until the whole plan has been generated.
     */
    fun speakPlan(
        context: Context,
        segments: List<RebirthSpeechSegment>,
        voiceProfile: String,
        fallback: () -> Unit,
    ) {
        // An empty plan returns at once on the caller's thread: no job is queued, no preferences
        // are written and fallback is not called.
        if (segments.isEmpty()) return
        // Only the application context is captured, so the queued job does not hold an Activity.
        val applicationContext = context.applicationContext
        executor.execute {
            try {
                val startedAt = System.currentTimeMillis()
                val activeVoiceProfile = RebirthVoiceProfileStore(applicationContext).active()
                // Lazily creates the engine on the worker thread. If creation throws, the field
                // stays null and the catch runs the fallback.
                val tts = engine ?: createEngine(applicationContext).also { engine = it }
                // Segments with blank text come back null and are dropped, so they add no pause
                // and are left out of the recorded segment count.
                val preparedSegments = segments.mapNotNull { segment ->
                    prepareSegment(tts, segment, activeVoiceProfile, voiceProfile)
                }
                preparedSegments.forEach(::playPrepared)
                val elapsed = System.currentTimeMillis() - startedAt
                applicationContext.getSharedPreferences("rebirth_app_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_local_voice_engine", ENGINE_NAME)
                    .putLong("last_local_voice_elapsed_ms", elapsed)
                    .putInt("last_local_voice_segment_count", preparedSegments.size)
                    .apply()
            } catch (_: Throwable) {
                // Any Throwable, from the profile store, engine creation, synthesis or playback,
                // lands here. Segments already played stay played, and fallback then runs on the
                // worker thread.
                applicationContext.getSharedPreferences("rebirth_app_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_local_voice_engine", "android-tts-fallback")
                    .apply()
                fallback()
            }
        }
    }

    /**
     * Returns null only for blank text. Otherwise it returns synthesized samples after gain and
     * tone shaping, with the pitch ratio and pause still to be applied during playback.
     */
    private fun prepareSegment(
        tts: OfflineTts,
        segment: RebirthSpeechSegment,
        activeVoiceProfile: RebirthVoiceProfile?,
        voiceProfile: String,
    ): PreparedSegment? {
        val text = segment.text.trim()
        if (text.isEmpty()) return null

        // Style matching ignores case and surrounding spaces. An unknown style leaves speed,
        // volume and pitch unchanged.
        val style = segment.style.trim().lowercase(Locale.ROOT)
        // The style factor and the profile factor multiply, and only the product is clamped.
        // Example: speed 1.0, "energetic" 1.26, profile speed 2.0 gives 2.52, which is clamped to
        // 2.0.
        val generationSpeed = (
            when (style) {
                "calm" -> segment.speed * 0.84f
                "excited" -> segment.speed * 1.20f
                "gentle" -> segment.speed * 0.88f
                "dramatic" -> segment.speed * 0.86f
                "playful" -> segment.speed * 1.13f
                "energetic" -> segment.speed * 1.26f
                "serious" -> segment.speed * 0.84f
                "emphasis" -> segment.speed * 0.86f
                "whisper" -> segment.speed * 0.78f
                "soft" -> segment.speed * 0.88f
                "loud" -> segment.speed * 1.10f
                else -> segment.speed
            } * (activeVoiceProfile?.speed ?: 1f)
            ).coerceIn(0.5f, 2.0f)
        val styleVolume = when (style) {
            "calm" -> segment.volume * 1.0f
            "excited" -> segment.volume * 1.18f
            "gentle" -> segment.volume * 0.62f
            "dramatic" -> segment.volume * 1.08f
            "energetic" -> segment.volume * 1.18f
            "loud" -> segment.volume * 1.25f
            "serious" -> segment.volume * 1.0f
            "emphasis" -> segment.volume * 1.25f
            "whisper" -> segment.volume * 0.26f
            "soft" -> segment.volume * 0.52f
            else -> segment.volume
        }
        // Gain can only go up to unity here. Example: volume 0.9 with "loud" 1.25 gives 1.125,
        // which is clamped to 1.0, while "whisper" at volume 1.0 gives 0.26.
        val volume = (styleVolume * (activeVoiceProfile?.volume ?: 1f)).coerceIn(0f, 1f)

        // Guards the floorMod below against a zero divisor if the model reports no speakers.
        val speakerCount = tts.numSpeakers().coerceAtLeast(1)
        // A profile's explicit speakerId wins. Otherwise the profile name's hash picks a stable
        // speaker, and floorMod keeps a negative hash in range: a hash of -5 with 4 speakers gives
        // 3.
        val speakerId = activeVoiceProfile?.speakerId
            ?: Math.floorMod(voiceProfile.hashCode(), speakerCount)
        // Speaker 7 is never sent to the engine and is swapped for speaker 0.
        val speakerIdSafe = if (speakerId == 7) 0 else speakerId
        // Text is cut to its first 4000 characters before synthesis.
        val audio = tts.generateWithConfig(
            text.take(4000),
            GenerationConfig(
                speed = generationSpeed,
                sid = speakerIdSafe,
            ),
        )
        // Scaling is skipped at exactly unity gain. Because the gain never exceeds 1, this step
        // only attenuates.
        if (volume != 1f) {
            for (index in audio.samples.indices) audio.samples[index] *= volume
        }
        // Each tone amount is the profile value plus a style bonus. Styles such as "warm",
        // "bright" and "airy" only change tone here, not speed or pitch.
        val warmth = (activeVoiceProfile?.warmth ?: 0f) + when (style) {
            "warm" -> 1.50f
            "dramatic" -> 0.45f
            "gentle" -> 0.65f
            else -> 0f
        }
        val brightness = (activeVoiceProfile?.brightness ?: 0f) + when (style) {
            "bright" -> 1.55f
            "airy" -> 1.10f
            "excited" -> 0.40f
            else -> 0f
        }
        val body = (activeVoiceProfile?.body ?: 0f) + when (style) {
            "warm" -> 1.15f
            "dramatic" -> 1.00f
            "serious" -> 1.00f
            "loud" -> 0.70f
            "emphasis" -> 0.65f
            else -> 0f
        }
        val presence = (activeVoiceProfile?.presence ?: 0f) + when (style) {
            "bright" -> 0.85f
            "energetic" -> 1.15f
            "excited" -> 1.15f
            "loud" -> 0.75f
            "emphasis" -> 1.35f
            else -> 0f
        }
        val softness = (activeVoiceProfile?.softness ?: 0f) + when (style) {
            "gentle" -> 1.45f
            "whisper" -> 1.20f
            "soft" -> 1.45f
            "airy" -> 0.75f
            else -> 0f
        }
        val dynamics = (activeVoiceProfile?.dynamics ?: 0f) + when (style) {
            "dramatic" -> 0.90f
            "loud" -> 1.10f
            "emphasis" -> 0.75f
            "serious" -> 0.85f
            else -> 0f
        }
        // Runs after the volume scaling, so shapeVoice's normalization sees the attenuated level.
        shapeVoice(audio.samples, warmth, brightness, body, presence, softness, dynamics)

        // Converts the pitch ratio to semitones as 12·log2(ratio). The input is clamped first, so
        // 1.19 gives about +3.01 and 0.84 about -3.02.
        val segmentPitch = (ln(segment.pitch.coerceIn(0.84f, 1.19f).toDouble()) / ln(2.0) * 12.0).toFloat()
        val styleSemitones = when (style) {
            "calm" -> -0.25f
            "excited" -> 0.65f
            "gentle" -> -0.25f
            "dramatic" -> -0.40f
            "energetic" -> 0.85f
            "playful" -> 0.45f
            "serious" -> -0.55f
            "emphasis" -> 1.25f
            else -> 0f
        }
        // Profile, segment and style semitones add up, and the total is clamped to ±3. Example:
        // profile +1, pitch 1.0 (0) and "emphasis" +1.25 give +2.25.
        val effectivePitch = ((activeVoiceProfile?.pitchSemitones ?: 0f) + segmentPitch + styleSemitones).coerceIn(-3f, 3f)
        // Turns semitones back into a ratio: +2.25 gives 2^(2.25/12) ≈ 1.139. Since ±3 semitones
        // maps to about 1.189 and 0.841, this clamp rarely changes the value.
        val pitchRatio = 2.0.pow(effectivePitch / 12.0).toFloat().coerceIn(0.84f, 1.19f)
        // Pauses are bounded to 0–5 s, so a negative pause becomes none.
        val pauseAfterMs = segment.pauseAfterMs.coerceIn(0L, 5000L)
        return PreparedSegment(audio.samples, audio.sampleRate, pitchRatio, pauseAfterMs)
    }

    /**
     * Plays one segment synchronously on the worker thread and returns only after playback, or its
     * deadline, and the trailing pause.
     */
    private fun playPrepared(segment: PreparedSegment) {
        // The size is in bytes. The floor of sampleRate/2 bytes at 24000 Hz is 12000 bytes, or
        // 3000 mono float frames (125 ms).
        val minBufferSize = AudioTrack.getMinBufferSize(
            segment.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
        ).coerceAtLeast(segment.sampleRate / 2)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setSampleRate(segment.sampleRate)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBufferSize)
            .build()

        try {
            // Playback speed stays at 1 because tempo was already applied during synthesis; only
            // pitch is shifted here.
            track.playbackParams = PlaybackParams()
                .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
                .setSpeed(1f)
                .setPitch(segment.pitchRatio)
            track.play()
            // A blocking write into a streaming track returns once the last data is queued, not
            // once it has been heard, so the loop below waits for the head.
            track.write(segment.samples, 0, segment.samples.size, AudioTrack.WRITE_BLOCKING)
            val expectedFrames = segment.samples.size.toLong()
            val audioDurationMs = expectedFrames * 1000L / segment.sampleRate.coerceAtLeast(1)
            // Waits at most the audio length plus one second. Example: 48000 samples at 24000 Hz
            // allow 3000 ms, so a stalled head cannot hang the worker.
            val deadline = System.currentTimeMillis() + audioDurationMs + 1_000L
            while (System.currentTimeMillis() < deadline) {
                // The playback head position is an unsigned 32-bit frame counter.
                val playedFrames = track.playbackHeadPosition.toLong() and 0xffffffffL
                // Mono audio has one frame per sample, so the sample count is the frame target.
                if (playedFrames >= expectedFrames) break
                Thread.sleep(5)
            }
            track.stop()
        } finally {
            // In finally so the native track is freed even when playback throws, which then
            // propagates to speakPlan's catch.
            track.release()
        }
        // The pause runs after release, so no track is held while waiting.
        if (segment.pauseAfterMs > 0L) Thread.sleep(segment.pauseAfterMs)
    }

    /**
     * Single-utterance variant: the same style, profile and shaping pipeline as speakPlan, but
     * with an optional profileOverride that replaces the stored active profile, and one track
     * built before synthesis.
     */
    fun speak(
        context: Context,
        text: String,
        voiceProfile: String,
        style: String,
        speed: Float,
        pitch: Float,
        volume: Float,
        pauseAfterMs: Long,
        fallback: () -> Unit,
        profileOverride: RebirthVoiceProfile? = null,
    ) {
        val applicationContext = context.applicationContext
        // Unlike speakPlan, an empty text is still queued and handed to the engine.
        executor.execute {
            var track: AudioTrack? = null
            try {
                val startedAt = System.currentTimeMillis()
                val activeVoiceProfile = profileOverride ?: RebirthVoiceProfileStore(applicationContext).active()
                val tts = engine ?: createEngine(applicationContext).also { engine = it }
                // The track is sized from the engine's reported rate, while the duration recorded
                // later uses the rate of the generated audio.
                val sampleRate = tts.sampleRate()
                val minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT,
                ).coerceAtLeast(sampleRate / 2)
                // Built before synthesis, so the catch below must release it if generation or
                // shaping throws.
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setSampleRate(sampleRate)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBufferSize)
                    .build()
                val styleName = style.trim().lowercase(Locale.ROOT)
                val adjustedSpeed = when (styleName) {
                    "calm" -> speed * 0.84f
                    "excited" -> speed * 1.20f
                    "gentle" -> speed * 0.88f
                    "dramatic" -> speed * 0.86f
                    "energetic" -> speed * 1.26f
                    "playful" -> speed * 1.13f
                    "loud" -> speed * 1.10f
                    "serious" -> speed * 0.84f
                    "emphasis" -> speed * 0.86f
                    "whisper" -> speed * 0.78f
                    "soft" -> speed * 0.88f
                    else -> speed
                }
                // Same speed rules as prepareSegment: style factor times profile factor, clamped
                // to 0.5–2.0.
                val styledSpeed = (adjustedSpeed * (activeVoiceProfile?.speed ?: 1f)).coerceIn(0.5f, 2.0f)
                val adjustedVolume = when (styleName) {
                    "calm" -> volume
                    "soft" -> volume * 0.52f
                    "gentle" -> volume * 0.62f
                    "whisper" -> volume * 0.26f
                    "excited" -> volume * 1.18f
                    "energetic" -> volume * 1.18f
                    "loud" -> volume * 1.25f
                    "dramatic" -> volume * 1.25f
                    "emphasis" -> volume * 1.25f
                    "serious" -> volume
                    else -> volume
                }
                // Clamped to 0–1 after applying the profile volume, so the louder styles cannot
                // exceed unity.
                val styledVolume = (adjustedVolume * (activeVoiceProfile?.volume ?: 1f)).coerceIn(0f, 1f)
                val speakerCount = tts.numSpeakers().coerceAtLeast(1)
                val speakerId = activeVoiceProfile?.speakerId
                    ?: Math.floorMod(voiceProfile.hashCode(), speakerCount)
                val speakerIdSafe = if (speakerId == 7) 0 else speakerId

                // Trimmed and cut to 4000 characters before synthesis.
                val generated = tts.generateWithConfig(
                    text.trim().take(4_000),
                    GenerationConfig(
                        speed = styledSpeed,
                        sid = speakerIdSafe,
                    ),
                )
                if (styledVolume != 1f) {
                    for (index in generated.samples.indices) generated.samples[index] *= styledVolume
                }
                val warmth = (activeVoiceProfile?.warmth ?: 0f) + when (styleName) {
                    "gentle" -> 0.65f
                    "warm" -> 1.50f
                    "dramatic" -> 0.45f
                    else -> 0f
                }
                val brightness = (activeVoiceProfile?.brightness ?: 0f) + when (styleName) {
                    "bright" -> 1.55f
                    "excited" -> 0.40f
                    "airy" -> 1.10f
                    else -> 0f
                }
                val body = (activeVoiceProfile?.body ?: 0f) + when (styleName) {
                    "dramatic" -> 1.00f
                    "warm" -> 1.15f
                    "loud" -> 0.70f
                    "emphasis" -> 0.65f
                    "serious" -> 1.00f
                    else -> 0f
                }
                val presence = (activeVoiceProfile?.presence ?: 0f) + when (styleName) {
                    "bright" -> 0.85f
                    "energetic" -> 1.15f
                    "excited" -> 1.15f
                    "loud" -> 0.75f
                    "emphasis" -> 1.35f
                    else -> 0f
                }
                val softness = (activeVoiceProfile?.softness ?: 0f) + when (styleName) {
                    "whisper" -> 1.20f
                    "gentle" -> 1.45f
                    "soft" -> 1.45f
                    "airy" -> 0.75f
                    else -> 0f
                }
                val dynamics = (activeVoiceProfile?.dynamics ?: 0f) + when (styleName) {
                    "dramatic" -> 1.40f
                    "loud" -> 1.10f
                    "emphasis" -> 0.75f
                    "serious" -> 0.85f
                    else -> 0f
                }
                // Shapes the audio in place before pitch is set, using the amounts above, which
                // can differ from prepareSegment's for the same style.
                shapeVoice(generated.samples, warmth, brightness, body, presence, softness, dynamics)

                val segmentPitch = (ln(pitch.coerceIn(0.84f, 1.19f).toDouble()) / ln(2.0) * 12.0).toFloat()
                val styleSemitones = when (styleName) {
                    "calm" -> -0.25f
                    "excited" -> 0.65f
                    "gentle" -> -0.25f
                    "dramatic" -> -0.40f
                    "energetic" -> 0.85f
                    "serious" -> -0.55f
                    "emphasis" -> 1.25f
                    "playful" -> 0.45f
                    else -> 0f
                }
                val effectivePitchSemitones = ((activeVoiceProfile?.pitchSemitones ?: 0f) + segmentPitch + styleSemitones).coerceIn(-3f, 3f)
                // 2^(semitones/12), clamped to the same 0.84–1.19 range used for input pitch.
                val effectivePitchRatio = 2.0.pow(effectivePitchSemitones / 12.0).toFloat().coerceIn(0.84f, 1.19f)
                track.playbackParams = PlaybackParams()
                    .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
                    .setSpeed(1f)
                    .setPitch(effectivePitchRatio)
                track.play()
                track.write(generated.samples, 0, generated.samples.size, AudioTrack.WRITE_BLOCKING)
                // As in playPrepared, the playback head is polled until every frame has played.
                val deadline = System.currentTimeMillis() + generated.samples.size * 1000L / sampleRate.coerceAtLeast(1) + 1_000L
                // The head count is masked as unsigned; the loop stops when every sample has
                // played or the deadline passes.
                while (System.currentTimeMillis() < deadline && (track.playbackHeadPosition.toLong() and 0xffffffffL) < generated.samples.size) Thread.sleep(5)
                track.stop()
                // Released before the pause so the device is free while the pause runs.
                track.release()
                // The pause is capped at 5 s; values of zero or below skip it.
                if (pauseAfterMs > 0L) Thread.sleep(pauseAfterMs.coerceAtMost(5_000L))
                val elapsed = System.currentTimeMillis() - startedAt
                // Recorded as length in ms. The guard avoids dividing by zero when the engine
                // reports no sample rate.
                val audioDurationMs = if (generated.sampleRate > 0) {
                    generated.samples.size * 1000L / generated.sampleRate
                } else {
                    0L
                }
                applicationContext.getSharedPreferences("rebirth_app_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_local_voice_engine", ENGINE_NAME)
                    .putLong("last_local_voice_elapsed_ms", elapsed)
                    .putLong("last_local_voice_audio_ms", audioDurationMs)
                    .putInt("last_local_voice_speaker_id", speakerIdSafe)
                    .apply()
            } catch (_: Throwable) {
                // The track may still be null if the failure came before it was built.
                track?.release()
                applicationContext.getSharedPreferences("rebirth_app_preferences", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_local_voice_engine", "android-tts-fallback")
                    .apply()
                // Runs on the worker thread after the fallback marker is written, so callers
                // needing the main thread must switch themselves.
                fallback()
            }
        }
    }

    // Simple one-pole filter tone shaping with optional soft compression, then peak normalization.
    private fun shapeVoice(
        samples: FloatArray,
        warmth: Float,
        brightness: Float,
        body: Float,
        presence: Float,
        softness: Float,
        dynamics: Float,
    ) {
        // With every amount zero or negative the samples are left untouched, including the
        // normalization pass.
        if (warmth <= 0f && brightness <= 0f && body <= 0f && presence <= 0f && softness <= 0f && dynamics <= 0f) return
        // Each control is clamped to 0–2 and halved to a 0–1 mix, so negative values act as zero.
        // Example: "warm" alone gives warmth 1.5, or 0.75.
        val warmAmount = warmth.coerceIn(0f, 2f) / 2f
        val brightAmount = brightness.coerceIn(0f, 2f) / 2f
        val bodyAmount = body.coerceIn(0f, 2f) / 2f
        val presenceAmount = presence.coerceIn(0f, 2f) / 2f
        val softAmount = softness.coerceIn(0f, 2f) / 2f
        val compressionAmount = dynamics.coerceIn(0f, 2f) / 2f
        // Filter states carry across samples within one call and start at zero on each call.
        var low = 0f
        var slow = 0f
        var soft = 0f
        var peak = 0f
        for (index in samples.indices) {
            val dry = samples[index]
            // Slow one-pole low-pass (coefficient 0.12). It feeds warmth and body, and brightness
            // subtracts a little of it.
            low += (dry - low) * 0.12f
            slow += (dry - slow) * 0.42f
            // What the faster low-pass (coefficient 0.42) leaves behind is the high band used by
            // brightness and presence.
            val fast = dry - slow
            // Warmth crossfades toward the low band. At warmAmount 0.75 the dry signal keeps
            // 0.5875 and the low band adds 1.0875.
            var shaped = dry * (1f - warmAmount * 0.55f) + low * warmAmount * 1.45f
            shaped += fast * brightAmount * 1.45f - low * brightAmount * 0.28f
            shaped += low * bodyAmount * 1.15f
            shaped += fast * presenceAmount * 1.25f
            // A further low-pass of the shaped signal that softness blends in, at most 72%.
            soft += (shaped - soft) * 0.24f
            shaped = shaped * (1f - softAmount * 0.72f) + soft * softAmount * 0.72f
            if (compressionAmount > 0f) {
                val magnitude = abs(shaped)
                // Soft-knee curve m/(1+m·k) with k from 1.2 to 5.0. Example: amount 0.5 gives k
                // 3.1, so a 0.5 sample compresses to 0.196; with makeup 1.775 the 50/50 mix gives
                // 0.424.
                val compressed = sign(shaped) * (magnitude / (1f + magnitude * (1.2f + compressionAmount * 3.8f)))
                val makeupGain = 1f + compressionAmount * 1.55f
                shaped = shaped * (1f - compressionAmount) + compressed * makeupGain * compressionAmount
            }
            samples[index] = shaped
            peak = max(peak, abs(shaped))
        }
        // Normalization only scales down. A peak of 1.4 scales every sample by 0.7, while quieter
        // results keep their level.
        if (peak > 0.98f) {
            val normalize = 0.98f / peak
            for (index in samples.indices) samples[index] *= normalize
        }
    }

    /**
     * Builds the engine from the model files packaged in assets, using 2 to 4 threads depending on
     * the processor count.
     */
    private fun createEngine(context: Context): OfflineTts {
        val dataDirPath = prepareEspeakData(context).absolutePath
        val config = getOfflineTtsConfig(
            MODEL_DIR,
            MODEL_FILE,
            "",
            "",
            "voices.bin",
            "",
            dataDirPath,
            "",
            "",
            "",
            Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
            true,
        )
        // Model and voices are read from the APK assets; only the espeak-ng data directory is an
        // extracted filesystem path.
        return OfflineTts(context.assets, config)
    }

    /**
     * Copies the espeak-ng data once into no-backup storage and reuses it until the marker file is
     * gone.
     */
    private fun prepareEspeakData(context: Context): File {
        // The path includes MODEL_DIR, so a different model directory gets its own copy.
        val dataDir = File(context.noBackupFilesDir, "rebirth-tts/$MODEL_DIR/espeak-ng-data")
        val marker = File(dataDir, ".rebirth-copy-complete")
        // Only the marker's existence is checked, never its contents.
        if (marker.isFile) return dataDir
        // Clears any partial copy left by an interrupted run before copying again.
        dataDir.deleteRecursively()
        copyAssetDirectory(context, "$MODEL_DIR/espeak-ng-data", dataDir)
        // Throws IllegalStateException if nothing was copied; the speak paths catch it and fall
        // back.
        check(dataDir.isDirectory && dataDir.listFiles()?.isNotEmpty() == true) {
            "The packaged espeak-ng voice data could not be prepared."
        }
        // Written last, so a crash mid-copy leaves no marker and the next call starts over.
        marker.writeText(MODEL_DIR)
        return dataDir
    }

    /**
     * Recursive copy: an asset path with no listed children is copied as a single file, and any
     * other path becomes a directory whose children are copied the same way.
     */
    private fun copyAssetDirectory(context: Context, assetPath: String, destination: File) {
        val children = context.assets.list(assetPath).orEmpty()
        if (children.isEmpty()) {
            destination.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(destination).use { output -> input.copyTo(output) }
            }
            return
        }
        destination.mkdirs()
        children.forEach { child ->
            copyAssetDirectory(context, "$assetPath/$child", File(destination, child))
        }
    }
}
