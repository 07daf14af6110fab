package com.selvatra.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = RebirthApiClient()
    private val backend = TestHost.backend()

    private fun token(username: String) = api.login(username, TestHost.passwords.getValue(username)).accessToken

    private fun fails(status: Int, message: String, call: () -> Unit) {
        val error = assertThrows(RebirthApiException::class.java) { call() }
        // Status and message are compared as one pair, so a failure shows both the expected and
        // the actual values.
        assertEquals(status to message, error.statusCode to error.message)
    }

    @Test
    fun signInAndOut() {
        val login = api.login("ava", "lotus-2026")
        // 2 592 000 s is 30 days.
        assertEquals("ava" to 2_592_000L, login.username to login.expiresInSeconds)
        assertFalse(api.rescueStatus(login.accessToken).getBoolean("enabled"))
        api.logout(login.accessToken)
        // After logout the same token gets 401 with the sign-in-again message.
        fails(401, "Sign in again.") { api.rescueStatus(login.accessToken) }
        fails(401, "Wrong username or password.") { api.login("ava", "lotus") }
    }

    @Test
    fun devicesAndPushTokens() {
        val token = token("ava")
        // A device id with a space and a slash is accepted and reused below, so ids must survive
        // the client's request building unchanged.
        val device = api.registerDevice(token, "phone 1/a", "projection").getJSONObject("device")
        assertEquals("android", device.getString("platform"))
        assertEquals("mirror", api.setMode(token, "phone 1/a", "mirror").getJSONObject("device").getString("projection_mode"))
        fails(400, "Unknown projection mode.") { api.setMode(token, "phone 1/a", "hologram") }
        fails(404, "Unknown device.") { api.setMode(token, "phone 2", "off") }

        api.registerPushToken(token, "phone 1/a", "fcm-token")
        assertEquals("fcm-token", backend.pushToken("ava", "phone 1/a"))
        api.removePushToken(token, "phone 1/a")
        assertNull(backend.pushToken("ava", "phone 1/a"))
        fails(404, "Unknown device.") { api.removePushToken(token, "phone 2") }
    }

    @Test
    fun reminders() {
        val token = token("ava")
        val first = backend.addReminder("ava", "Stretch", "2026-12-17T08:00:00Z")
        val second = backend.addReminder("ava", "Call Ben", "2026-12-17T09:00:00Z")
        // Only ids the server knows are counted: one real id plus an unknown one gives 1, and an
        // empty list gives 0.
        assertEquals(1, api.markReminderNotificationsRead(token, listOf(first, "n99")).getInt("updated"))
        assertEquals(0, api.markReminderNotificationsRead(token, emptyList()).getInt("updated"))
        assertEquals("completed", api.completeReminderNotification(token, first).getJSONObject("notification").getString("status"))
        val snoozed = api.snoozeReminderNotification(token, second, "2026-12-18T09:00:00Z").getJSONObject("notification")
        assertEquals("2026-12-18T09:00:00Z", snoozed.getString("due_at_utc"))
        api.dismissReminderNotification(token, first)
        val listed = api.notifications(token).getJSONArray("notifications")
        // The dismissed reminder is gone from the list, and the snoozed one stays unread.
        assertEquals(listOf(second, "snoozed", false), listed.getJSONObject(0).let { listOf(it["id"], it["status"], it["read"]) })
        assertEquals(1, listed.length())
        fails(404, "Unknown reminder.") { api.dismissReminderNotification(token, first) }
    }

    @Test
    fun contacts() {
        val ava = token("ava")
        val ben = token("ben")
        val cleo = token("cleo")
        // A contact request to an e-mail address fails until some account has verified that
        // address.
        fails(404, "No account has verified that e-mail.") { api.sendContactRequest(ben, "ava@example.org") }
        api.startContactEmailVerification(ava, "ava@example.org")
        fails(400, "Wrong code.") { api.verifyContactEmail(ava, "wrong") }
        assertTrue(api.verifyContactEmail(ava, backend.codes.getValue("ava")).getBoolean("verified"))

        // An upper-case address still finds the verified account, so matching ignores case.
        val fromBen = api.sendContactRequest(ben, "AVA@example.org").getJSONObject("request").getString("id")
        val fromCleo = api.sendContactRequest(cleo, "ava@example.org").getJSONObject("request").getString("id")
        assertEquals(2, api.contacts(ava).getJSONArray("incoming_requests").length())
        api.respondToContactRequest(ava, fromBen, true)
        api.respondToContactRequest(ava, fromCleo, false)
        // A declined request cannot be answered again.
        fails(404, "Unknown contact request.") { api.respondToContactRequest(ava, fromCleo, true) }
        val contact = api.contacts(ben).getJSONArray("contacts").getJSONObject(0)
        assertEquals("ava", contact.getString("username"))
        assertEquals("ben", api.contacts(ava).getJSONArray("contacts").getJSONObject(0).getString("username"))
        assertEquals(0, api.contacts(cleo).getJSONArray("contacts").length())

        // Removal by one side clears the contact for both sides, and the other side then gets 404.
        api.removeContact(ava, contact.getString("id"))
        assertEquals(0, api.contacts(ben).getJSONArray("contacts").length())
        fails(404, "Unknown contact.") { api.removeContact(ben, contact.getString("id")) }
    }

    @Test
    fun rescue() {
        val token = token("ava")
        assertTrue(api.setRescueEnabled(token, true).getBoolean("enabled"))
        assertTrue(api.rescueStatus(token).getBoolean("enabled"))
        // An unknown token gets 401 on this call too.
        fails(401, "Sign in again.") { api.setRescueEnabled("revoked", false) }
    }

    @Test
    fun projections() {
        val token = token("ava")
        api.registerDevice(token, "stage", "projection")
        api.registerDevice(token, "other", "projection")
        val ids = listOf("one", "two", "three").map { backend.addProjection("ava", "stage", it) }
        backend.addProjection("ava", "other", "elsewhere")
        fun listed(limit: Int) = api.projections(token, "stage", limit).getJSONArray("projections")
            .let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("text") } }
        // Results come back in insertion order and only for the asked device; a limit of 2 gives
        // the first two.
        assertEquals(listOf("one", "two"), listed(2))
        // A limit of 0 still returns one item.
        assertEquals(listOf("one"), listed(0))
        api.acknowledge(token, "stage", ids[0])
        // An acknowledged projection is no longer listed.
        assertEquals(listOf("two", "three"), listed(200))
        // Acknowledging with the wrong device is rejected even though the id exists.
        fails(404, "Unknown projection.") { api.acknowledge(token, "other", ids[1]) }
        fails(404, "Unknown device.") { api.projections(token, "nowhere", 5) }
    }
}
