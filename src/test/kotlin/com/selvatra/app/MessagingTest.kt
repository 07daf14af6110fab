package com.selvatra.app

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.selvatra.app.TestHost.app
import com.selvatra.app.TestHost.prefs
import com.selvatra.app.TestHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    /**
     * A new service is created for each test instance.
     */
    private val service = Robolectric.buildService(RebirthMessagingService::class.java).create().get()
    /**
     * This is a getter, so every read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("rebirth@fcm").setMessageId("m1").setData(mapOf(*data)).build())

    @Test
    fun aNewTokenIsRegisteredForThisDevice() {
        val backend = TestHost.backend()
        TestHost.signIn()
        service.onNewToken("fcm-token-1")
        // The fingerprint is recorded synchronously, before any registration finishes.
        assertEquals("3cfaa3f1d62d", prefs().getString("push_token_fingerprint", null))
        waitFor { prefs().contains("push_registration_last_success_at") }
        // The token is stored on the server under this install's device id.
        assertEquals("fcm-token-1", backend.pushToken("ava", RebirthSessionStore(app).deviceId()))
    }

    @Test
    fun aTokenIsNotSentWithoutASessionAndAFailureIsRecorded() {
        TestHost.backend()
        // Without a session an attempt is still recorded, but nothing is sent.
        service.onNewToken("fcm-token-1")
        assertTrue(prefs().contains("push_registration_last_attempt_at"))
        TestHost.signIn()
        // Port 1 on loopback refuses connections, so registration fails with a connect error.
        System.setProperty("rebirth.api.base", "http://127.0.0.1:1/api/app/v1")
        service.onNewToken("fcm-token-2")
        waitFor { prefs().getString("push_registration_last_error", "")!!.isNotEmpty() }
        assertTrue(prefs().getString("push_registration_last_error", null)!!.startsWith("ConnectException: "))
        assertFalse(prefs().contains("push_registration_last_success_at"))
    }

    @Test
    fun pushesArePostedToTheirChannelsAndOpenTheNotifications() {
        val backend = TestHost.backend()
        backend.addReminder("ava", "Water the lotus", "2026-12-17T08:00:00Z")
        val controller = TestHost.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "reminder", "notification_id" to "r1")
        push("type" to "AI_Message", "notification_id" to "m1")
        push("type" to "news", "notification_id" to "g1")
        // Pushing the same reminder id twice leaves three notifications, not four, so a repeat
        // replaces the earlier one.
        push("type" to "reminder", "notification_id" to "r1")
        assertEquals(
            setOf(
                RebirthMessagingService.CHANNEL_REMINDERS to "Rebirth reminder",
                RebirthMessagingService.CHANNEL_MESSAGES to "New AI message",
                RebirthMessagingService.CHANNEL_GENERAL to "New Rebirth notification",
            ),
            notifications.map { it.channelId to it.extras.getString("android.title") }.toSet(),
        )
        assertEquals(3, notifications.size)
        val tap = shadowOf(notifications.first().contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), tap.component)
        // newIntent goes through onNewIntent, which loads the list using the stored session.
        val list = controller.newIntent(tap).get().findViewById<TextView>(R.id.notifications)
        waitFor { list.visibility == View.VISIBLE }
        assertEquals("Water the lotus", list.text.toString())
    }

    @Test
    fun withoutThePermissionNothingIsPosted() {
        // With the permission denied, nothing is posted and no push time is recorded.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "reminder")
        assertEquals(0, notifications.size)
        assertFalse(prefs().contains("last_system_push_at"))
    }
}
