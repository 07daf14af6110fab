/*
 * The app's start in its host, Robolectric, run by the README's start command. It starts the
 * backend stand-in on loopback with one account (ava, password lotus-2026) holding one reminder,
 * installs the key store stand-in, launches MainActivity and then does what these system
 * properties ask, in this order, as a person or the push host would:
 *   rebirth.signin=user:password  types both into the sign-in panel and taps Sign in
 *   rebirth.taps=0.2,0.5,0.9      taps the screen at these fractions of its width
 *   rebirth.profile=3,1.2,1.5     saves a voice profile (speaker, speed, pitch in semitones), made active
 *   rebirth.token=TOKEN           hands RebirthMessagingService a new push token
 *   rebirth.push=type=reminder;notification_id=7|type=local_voice;text=Hello
 *                                 delivers each push (|-separated, its data ;-separated)
 *   rebirth.open=true             taps the newest posted notification
 * Last it prints what was posted and recorded, saves the screen as a PNG under target/ and prints
 * its path.
 */
package com.selvatra.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.selvatra.stubs.AndroidKeyStoreStub
import com.selvatra.stubs.RebirthBackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RebirthStart {
    @Test
    fun start() {
        val backend = RebirthBackendStub(mapOf("ava" to "lotus-2026")).start()
        backend.addReminder("ava", "Water the lotus", "2026-12-17T08:00:00Z")
        System.setProperty("rebirth.api.base", backend.baseUrl)
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        System.getProperty("rebirth.signin")?.let { signIn ->
            activity.findViewById<EditText>(R.id.username).setText(signIn.substringBefore(':'))
            activity.findViewById<EditText>(R.id.password).setText(signIn.substringAfter(':'))
            activity.findViewById<View>(R.id.sign_in).performClick()
            settle(8_000) {
                activity.findViewById<View>(R.id.sign_in_panel).visibility == View.GONE ||
                    activity.findViewById<TextView>(R.id.sign_in_message).text.isNotEmpty()
            }
        }
        System.getProperty("rebirth.taps")?.split(',')?.forEach { fraction ->
            val x = root.width * fraction.trim().toFloat()
            val y = root.height / 2f
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                val time = SystemClock.uptimeMillis()
                root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            }
            println("Tapped at x=$x of ${root.width}")
        }
        System.getProperty("rebirth.profile")?.split(',')?.map { it.trim().toFloat() }?.let { (speaker, speed, pitch) ->
            val profile = RebirthVoiceProfileStore(app).saveNew(speaker.toInt(), speed, pitch, 0f, 0f, 0f, 0f, 0f, 0f, 0.72f)
            println("Saved and activated voice profile: $profile")
        }
        val service = Robolectric.buildService(RebirthMessagingService::class.java).create().get()
        System.getProperty("rebirth.token")?.let { service.onNewToken(it) }
        System.getProperty("rebirth.push")?.split('|')?.forEach { push ->
            val message = RemoteMessage.Builder("rebirth@fcm").setMessageId("start-${push.hashCode()}")
            push.split(';').forEach { message.addData(it.substringBefore('='), it.substringAfter('=')) }
            service.onMessageReceived(message.build())
            println("Delivered push: $push")
        }
        val prefs = app.getSharedPreferences("rebirth_app_preferences", 0)
        val voice = System.getProperty("rebirth.push").orEmpty().contains("voice")
        settle(if (voice) 12_000 else 2_000) { voice && prefs.contains("last_local_voice_engine") }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        posted.forEach { println("Posted on ${it.channelId}: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}") }
        if (System.getProperty("rebirth.open") == "true" && posted.isNotEmpty()) {
            controller.newIntent(shadowOf(posted.last().contentIntent).savedIntent)
            settle(4_000) { activity.findViewById<View>(R.id.notifications).visibility == View.VISIBLE }
        }
        prefs.all.toSortedMap()
            .forEach { (key, value) -> println("Recorded $key = $value") }
        org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
            println("Android TTS spoke: ${shadowOf(it).spokenTextList}")
        }
        println("Sign-in panel: ${if (activity.findViewById<View>(R.id.sign_in_panel).visibility == View.VISIBLE) "shown" else "hidden"}; " +
            "message: '${activity.findViewById<TextView>(R.id.sign_in_message).text}'; " +
            "notifications: '${activity.findViewById<TextView>(R.id.notifications).text}'")

        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("rebirth.screen", "target/rebirth-screen.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.path}")
        backend.stop()
    }

    // Lets background work finish and runs what it posts to the main thread.
    private fun settle(maxMs: Long, done: () -> Boolean) {
        val until = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }
}
