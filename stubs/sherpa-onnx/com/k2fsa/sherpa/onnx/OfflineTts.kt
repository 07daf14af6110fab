/*
 * Stand-in for the sherpa-onnx neural text-to-speech engine (native code and model weights that
 * can't be had here), with only the members RebirthNeuralSpeech calls. It checks that the model
 * files and voice data it is pointed at exist, then makes a plain tone per letter: the length
 * follows the text and the speed, and the speaker id sets the pitch.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

class OfflineTtsConfig(
    val modelDir: String,
    val modelName: String,
    val voices: String,
    val dataDir: String,
    val numThreads: Int,
)

class GenerationConfig(val speed: Float = 1f, val sid: Int = 0)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

/** The empty strings the app passes name model parts this stand-in does not use. */
fun getOfflineTtsConfig(
    modelDir: String,
    modelName: String,
    acousticModelName: String,
    vocoder: String,
    voices: String,
    lexicon: String,
    dataDir: String,
    dictDir: String,
    ruleFsts: String,
    ruleFars: String,
    numThreads: Int,
    isKitten: Boolean,
): OfflineTtsConfig = OfflineTtsConfig(modelDir, modelName, voices, dataDir, numThreads)

class OfflineTts(assetManager: AssetManager?, config: OfflineTtsConfig) {
    private var released = false

    init {
        requireNotNull(assetManager) { "No asset manager." }
        listOf(config.modelName, config.voices).forEach { assetManager.open("${config.modelDir}/$it").close() }
        require(File(config.dataDir).list()?.isNotEmpty() == true) { "No voice data in ${config.dataDir}." }
    }

    fun sampleRate(): Int = SAMPLE_RATE

    fun numSpeakers(): Int = SPEAKERS

    fun generateWithConfig(text: String, config: GenerationConfig): GeneratedAudio {
        check(!released) { "The engine was released." }
        val perLetter = (SAMPLE_RATE * 0.06f / config.speed.coerceAtLeast(0.1f)).toInt()
        val samples = FloatArray(text.length * perLetter)
        text.forEachIndexed { index, letter ->
            if (!letter.isLetterOrDigit()) return@forEachIndexed
            val frequency = 110.0 + config.sid.coerceIn(0, SPEAKERS - 1) * 18.0 + letter.lowercaseChar().code % 7 * 9.0
            for (i in 0 until perLetter) {
                val envelope = sin(PI * i / perLetter)
                samples[index * perLetter + i] = (0.6 * envelope * sin(2.0 * PI * frequency * i / SAMPLE_RATE)).toFloat()
            }
        }
        return GeneratedAudio(samples, SAMPLE_RATE)
    }

    fun release() {
        released = true
    }

    private companion object {
        const val SAMPLE_RATE = 24_000
        const val SPEAKERS = 8
    }
}
