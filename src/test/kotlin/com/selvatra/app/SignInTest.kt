package com.selvatra.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvatra.app.TestHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signingInStoresTheSessionAndRegistersTheDevice() {
        val backend = TestHost.backend()
        val panel = TestHost.launch().get().findViewById<ViewGroup>(R.id.sign_in_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel's first two children are the continuity guide and then the activity guide.
        assertTrue(panel.getChildAt(0) is RebirthContinuityGuideView && panel.getChildAt(1) is RebirthActivityGuideView)

        TestHost.signIn()
        val store = RebirthSessionStore(app)
        val session = store.load()!!
        assertEquals("ava", session.username)
        // Expected expiry is now + 2 592 000 000 ms (30 days), with 60 s of tolerance for time
        // taken during the test.
        assertEquals((System.currentTimeMillis() + 2_592_000_000).toDouble(), session.expiresAtEpochMs.toDouble(), 60_000.0)
        // Registration used the default "projection" mode.
        assertEquals("projection", backend.device("ava", store.deviceId())!!.getString("projection_mode"))
        // A second launch finds the stored session and hides the panel straight away.
        assertEquals(View.GONE, TestHost.launch().get().findViewById<View>(R.id.sign_in_panel).visibility)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        TestHost.backend()
        val activity = TestHost.launch().get()
        activity.findViewById<TextView>(R.id.username).text = "ava"
        activity.findViewById<TextView>(R.id.password).text = "wrong"
        activity.findViewById<View>(R.id.sign_in).performClick()
        val message = activity.findViewById<TextView>(R.id.sign_in_message)
        TestHost.waitFor { message.text.isNotEmpty() }
        // The server's message is shown word for word.
        assertEquals("Wrong username or password.", message.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sign_in_panel).visibility)
        // A failed sign-in stores no session.
        assertNull(RebirthSessionStore(app).load())
    }

    @Test
    fun openedForNotificationsItListsTheAccountsReminders() {
        val backend = TestHost.backend()
        backend.addReminder("ava", "Water the lotus", "2026-12-17T08:00:00Z")
        TestHost.signIn()
        // This extra makes onCreate load the list, which needs the session saved just above.
        val intent = Intent(app, MainActivity::class.java).putExtra(RebirthMessagingService.EXTRA_OPEN_NOTIFICATIONS, true)
        val list = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<TextView>(R.id.notifications)
        TestHost.waitFor { list.visibility == View.VISIBLE }
        assertEquals("Water the lotus", list.text.toString())
    }
}
