/*
 * Checks the app's local speech under Robolectric: voice pushes through RebirthMessagingService,
 * RebirthNeuralSpeech and its fallback to Android's TextToSpeech, RebirthVoiceProfileStore and
 * RebirthSpeechMarkup parsing. Results are read from the last_local_voice_* preferences that the
 * speech code writes. Each helper therefore clears preferences first and then waits for the engine
 * key to appear. The neural engine's loaded state is read and cleared through static calls, so a
 * test that needs it unloaded calls released() first.
 */
package com.selvatra.app

import com.google.firebase.messaging.RemoteMessage
import com.selvatra.app.TestHost.app
import com.selvatra.app.TestHost.prefs
import com.selvatra.app.TestHost.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import android.speech.tts.TextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private fun voicePush(vararg data: Pair<String, String>) {
        // commit writes at once, so the old engine key is gone before the push and the wait below
        // can only be met by this push.
        prefs().edit().clear().commit()
        Robolectric.buildService(RebirthMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("rebirth@fcm").setData(mapOf(*data)).build())
        waitFor(20_000) { prefs().contains("last_local_voice_engine") }
    }

    private fun released() {
        RebirthNeuralSpeech.releaseMemory()
        waitFor { !RebirthNeuralSpeech.isLoaded() }
    }

    @Test
    fun aVoicePushIsSpokenByTheNeuralVoice() {
        // Gives the segments "Hi" (calm, with a 100 ms pause after it) and " there", because a
        // pause joins the segment before it; hence the count of 2.
        voicePush("type" to "local_voice", "text" to "[calm]Hi[/][pause=100] there")
        assertEquals("kitten-micro-v0.8", prefs().getString("last_local_voice_engine", null))
        assertEquals(2, prefs().getInt("last_local_voice_segment_count", 0))
        assertTrue(RebirthNeuralSpeech.isLoaded())
    }

    @Test
    fun withoutItsVoiceDataTheTextIsSpokenByAndroidsVoice() {
        released()
        // A plain file where the voice data folder should be makes File.list() return null, so the
        // engine's voice-data check fails and speech falls back.
        File(app.noBackupFilesDir, "rebirth-tts").writeText("not a folder")
        voicePush("type" to "rebirth_voice", "text" to "[excited]Hello[/] Ava", "volume" to "1.5")
        assertEquals("android-tts-fallback", prefs().getString("last_local_voice_engine", null))
        // Android's engine reports that it is ready, as the device's would.
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == "Hello Ava" }
        // The message's volume of 1.5 reaches TextToSpeech as 1, the top of its 0 to 1 volume
        // range.
        assertEquals(1f, ShadowTextToSpeech.getLastParams()!!.getFloat("volume"))
    }

    @Test
    fun messageValuesMultiplyIntoEachSegment() {
        // The segment's 0.7 times the message's 2 gives 1.4, and the stub engine then makes 24 000
        // × 0.06 / 1.4 = 1 028 samples per letter.
        voicePush("type" to "local_voice", "text" to "[speed=0.7]${"a".repeat(60)}[/]", "speed" to "2")
        // 60 letters at speed 1.4 last 2.57 s, then one second of waiting; at speed 2 only 1.8 s.
        assertTrue(prefs().getLong("last_local_voice_elapsed_ms", 0) >= 3_500)
    }

    private fun speak(profile: RebirthVoiceProfile? = null): Pair<Int, Long> {
        prefs().edit().clear().commit()
        RebirthNeuralSpeech.speak(app, "Hello Ava", "prototype-default", "neutral", 1f, 1f, 1f, 0L, {}, profile)
        waitFor { prefs().contains("last_local_voice_engine") }
        // The track is released only once its audio has played.
        assertTrue(prefs().getLong("last_local_voice_elapsed_ms", 0) >= prefs().getLong("last_local_voice_audio_ms", 1))
        return prefs().getInt("last_local_voice_speaker_id", -1) to prefs().getLong("last_local_voice_audio_ms", 0)
    }

    @Test
    fun theActiveOrAGivenVoiceProfileShapesTheVoice() {
        val store = RebirthVoiceProfileStore(app)
        // Without a profile the speaker comes from the voice id's hash modulo 8, and 9 characters
        // × 1 440 samples at 24 kHz give 540 ms.
        assertEquals(Math.floorMod("prototype-default".hashCode(), 8) to 540L, speak())
        val fast = store.saveNew(3, 1.5f, 2f, 0f, 0f, 0f, 0f, 0f, 0f, 0.7f)
        // Saving makes the new profile active, giving speaker 3, and speed 1.5 cuts each character
        // to 960 samples, 360 ms in all.
        assertEquals(3 to 360L, speak())
        assertEquals(5 to 540L, speak(fast.copy(speakerId = 5, speed = 1f)))
        store.delete(fast.id)
        assertEquals(Math.floorMod("prototype-default".hashCode(), 8) to 540L, speak())
        released()
    }

    @Test
    fun profilesAreNumberedAndTheActiveOneFollowsDeletes() {
        val store = RebirthVoiceProfileStore(app)
        val one = store.saveNew(1, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.7f)
        val two = store.saveNew(2, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.7f)
        assertEquals(listOf("Voice 1", "Voice 2"), store.all().map { it.displayName })
        assertEquals(two, store.active())
        store.activate("unknown")
        assertEquals(two, store.active())
        store.activate(one.id)
        store.delete(two.id)
        assertEquals(one, store.active())
        assertEquals("Voice 2", store.saveNew(9, 3f, 9f, 0f, 0f, 0f, 0f, 0f, 0f, 2f).displayName)
        // Out-of-range values are stored clamped: speaker 9 to 6, speed 3 to 1.8, pitch 9 to 3
        // semitones and volume 2 to 0.8.
        assertEquals(listOf(6, 1.8f, 3f, 0.8f), store.active()!!.let { listOf(it.speakerId, it.speed, it.pitchSemitones, it.volume) })
        // Deleting the active profile hands that role to the one that remains.
        store.delete(store.active()!!.id)
        assertEquals(one, store.active())
        store.delete(one.id)
        assertNull(store.active())
    }

    @Test
    fun markupTagsPausesAndLimits() {
        // Speed 3 clamps to 1.4, pitch 12 clamps to 3 semitones (a factor of 2^(3/12) =
        // 1.1892071), volume 0.1 clamps to 0.25 and two 4 000 ms pauses clamp to 5 000; an unknown
        // tag is dropped, and a pause that is not a number is kept as text.
        val parsed = RebirthSpeechMarkup.parse("[pause=200]Hi [excited speed=3 pitch=12 volume=0.1]there[/][pause=4000][pause=4000] [odd]x[/][pause=soon]")
        assertEquals(
            listOf(
                RebirthSpeechSegment(" ", pauseAfterMs = 200),
                RebirthSpeechSegment("Hi "),
                RebirthSpeechSegment("there", "excited", 1.4f, 1.1892071f, 0.25f, 5_000),
                RebirthSpeechSegment(" "),
                RebirthSpeechSegment("x"),
                RebirthSpeechSegment("[pause=soon]"),
            ),
            parsed,
        )
        assertEquals(listOf("a ", "[calm b"), RebirthSpeechMarkup.parse("a [calm b").map { it.text })
        assertEquals(64, RebirthSpeechMarkup.parse("[calm]a[/]".repeat(70)).size)
        // 7 995 letters plus "[calm" reach 8 000 characters, so the input is cut there and the
        // unfinished tag is left as text.
        assertEquals("[calm", RebirthSpeechMarkup.parse("x".repeat(7_995) + "[calm]hello[/]").last().text)
        assertEquals("neutral", RebirthSpeechMarkup.parse("[loud calm]x[/]").single().style)
    }
}
