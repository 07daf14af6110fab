package com.selvatra.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.selvatra.stubs.AndroidKeyStoreStub
import com.selvatra.stubs.RebirthBackendStub
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the start does for the tests: a fresh backend stand-in per test, and the key store stand-in. */
object TestHost {
    /**
     * Three accounts; tests look passwords up here by username.
     */
    val passwords = mapOf("ava" to "lotus-2026", "ben" to "reed-2026", "cleo" to "fern-2026")
    private var running: RebirthBackendStub? = null

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun backend(): RebirthBackendStub {
        running?.stop()
        AndroidKeyStoreStub.install()
        return RebirthBackendStub(passwords).start().also {
            running = it
            // Tests that change this property later, such as the unreachable-port case, change
            // where the client sends its calls.
            System.setProperty("rebirth.api.base", it.baseUrl)
        }
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Signs in through MainActivity's panel, as a person would. */
    fun signIn(username: String = "ava", password: String = passwords.getValue(username)): ActivityController<MainActivity> {
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.username).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<View>(R.id.sign_in).performClick()
        // Waits only for the panel to hide, so a failed sign-in ends with a "timed out" assertion.
        waitFor { activity.findViewById<View>(R.id.sign_in_panel).visibility == View.GONE }
        return controller
    }

    /** Runs what background work posts to the main thread until [done] holds. */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        // done() is checked before each pass; without idling the looper, posted results would
        // never run.
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The final check fails the test if the time runs out before done holds.
        assertTrue("timed out", done())
    }

    /**
     * This is the same preferences file where the messaging service records push tokens and push
     * times.
     */
    fun prefs() = app.getSharedPreferences("rebirth_app_preferences", 0)
}
