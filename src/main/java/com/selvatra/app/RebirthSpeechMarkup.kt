/*
 * Splits marked-up text into speech segments that carry voice settings. Plain runs become neutral
 * segments. A "[header]text[/]" block takes its style, speed, pitch and volume from parseHeader,
 * and a "[pause=N]" tag adds silence to the segment before it. Input is cut to 8000 characters and
 * output to 64 segments. Markup that is cut off or not understood is spoken as literal text
 * instead of being rejected.
 */
package com.selvatra.app

object RebirthSpeechMarkup {
    /**
     * parse's loop, addSpeech and addPause all check this cap, so segments past 64 are silently
     * dropped.
     */
    private const val MAX_SEGMENTS = 64
    private const val MAX_TEXT = 8_000
    private val styles = setOf("neutral", "excited", "energetic", "gentle", "calm", "serious", "whisper", "playful", "warm", "bright", "airy", "dramatic", "soft", "loud", "emphasis")

    fun parse(source: String): List<RebirthSpeechSegment> {
        val input = source.take(MAX_TEXT)
        val output = mutableListOf<RebirthSpeechSegment>()
        var cursor = 0
        while (cursor < input.length && output.size < MAX_SEGMENTS) {
            val open = input.indexOf('[', cursor)
            if (open < 0) { addSpeech(output, input.substring(cursor)); break }
            if (open > cursor) addSpeech(output, input.substring(cursor, open))
            val headerEnd = input.indexOf(']', open + 1)
            if (headerEnd < 0) { addSpeech(output, input.substring(open)); break }
            val header = input.substring(open + 1, headerEnd).trim()
            // A pause tag has no closing "[/]". For example, "[pause=9000]" is clamped to 5000 ms,
            // and "[pause=x]" is spoken as written, brackets included.
            if (header.startsWith("pause=", true)) {
                header.substringAfter('=').toLongOrNull()?.coerceIn(0L, 5_000L)?.let { addPause(output, it) }
                    ?: addSpeech(output, input.substring(open, headerEnd + 1))
                cursor = headerEnd + 1
                continue
            }
            // Blocks do not nest: the first "[/]" after the header closes the block.
            val close = input.indexOf("[/]", headerEnd + 1)
            if (close < 0) { addSpeech(output, input.substring(open)); break }
            val settings = parseHeader(header)
            val spoken = input.substring(headerEnd + 1, close)
            // A header that parseHeader rejects is dropped, but its inner text is still spoken
            // with neutral settings.
            if (settings == null) addSpeech(output, spoken) else addSpeech(output, spoken, settings)
            // Moves past the three characters of "[/]".
            cursor = close + 3
        }
        return output.take(MAX_SEGMENTS)
    }

    private fun parseHeader(header: String): RebirthSpeechSegment? {
        var style = "neutral"; var speed = 1f; var pitch = 1f; var volume = 1f
        val tokens = header.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        tokens.forEachIndexed { index, token ->
            if (!token.contains('=')) {
                // A bare word is accepted only as the first token and only if it is a known style.
                // So "[calm speed=1.2]" parses, while "[speed=1.2 calm]" returns null.
                if (index == 0 && styles.contains(token.lowercase())) style = token.lowercase() else return null
                return@forEachIndexed
            }
            val key = token.substringBefore('=').lowercase()
            val value = token.substringAfter('=').toFloatOrNull() ?: return null
            // Out-of-range values are clamped, not rejected. For example, pitch=12 becomes 3
            // semitones, which gives 2^(3/12) ≈ 1.19.
            when (key) {
                "speed" -> speed = value.coerceIn(0.7f, 1.4f)
                // Value is in semitones; converted to a pitch multiplier.
                "pitch" -> pitch = Math.pow(2.0, value.coerceIn(-3f, 3f) / 12.0).toFloat()
                "volume" -> volume = value.coerceIn(0.25f, 1.25f)
                else -> return null
            }
        }
        // The text is left empty here because addSpeech copies the spoken text into this template.
        return RebirthSpeechSegment("", style, speed, pitch, volume, 0L)
    }

    /**
     * Empty text is skipped so that adjacent tags do not produce blank segments.
     */
    private fun addSpeech(output: MutableList<RebirthSpeechSegment>, text: String, settings: RebirthSpeechSegment = RebirthSpeechSegment("")) {
        if (text.isNotEmpty() && output.size < MAX_SEGMENTS) output += settings.copy(text = text)
    }

    private fun addPause(output: MutableList<RebirthSpeechSegment>, pauseMs: Long) {
        // Each pause adds to the last segment's pauseAfterMs, with the total capped at 5000. If no
        // segment exists yet, a single-space segment carries the pause. For example,
        // "[pause=3000][pause=3000]" yields one " " segment with 5000 ms.
        if (output.isNotEmpty()) output[output.lastIndex] = output.last().copy(pauseAfterMs = (output.last().pauseAfterMs + pauseMs).coerceAtMost(5_000L))
        else if (output.size < MAX_SEGMENTS) output += RebirthSpeechSegment(" ", pauseAfterMs = pauseMs)
    }
}
