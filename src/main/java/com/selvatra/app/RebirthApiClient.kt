/*
 * Wraps a JSON-over-HTTPS backend covering login, device registration, push tokens, reminders,
 * contacts, rescue and projections. Each public method builds a path and an optional JSON body,
 * then hands both to the private request helper. That helper opens a fresh connection for every
 * call, adds the bearer token and an optional device header, and returns the parsed response
 * object. Any non-2xx status is thrown as RebirthApiException instead. No state is kept between
 * calls and every call blocks the calling thread, so the token returned by login must be passed
 * into the later calls.
 */
package com.selvatra.app

import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class RebirthApiClient {
    fun login(username: String, password: String): RebirthLoginResult {
        val response = request(
            method = "POST",
            path = "/login",
            body = JSONObject()
                .put("username", username)
                .put("password", password)
        )
        // getJSONObject and getString throw if "account" or "access_token" is missing. The
        // username falls back to the one typed in, and the expiry defaults to 2,592,000 when the
        // server omits it.
        val account = response.getJSONObject("account")
        return RebirthLoginResult(
            response.getString("access_token"),
            account.optString("username", username),
            response.optLong("expires_in", 2_592_000)
        )
    }

    /**
     * The response is discarded, but a non-2xx status still throws.
     */
    fun logout(token: String) {
        request("POST", "/logout", token, JSONObject())
    }

    /**
     * The display name is trimmed, so a blank model leaves no trailing space. The mode string is
     * sent without being checked against MODES.
     */
    fun registerDevice(token: String, deviceId: String, mode: String): JSONObject =
        request(
            "POST",
            "/devices/register",
            token,
            JSONObject()
                .put("device_id", deviceId)
                .put("display_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                .put("platform", "android")
                .put("projection_mode", mode)
                .put("timezone", TimeZone.getDefault().id)
        )

    /**
     * The device ID goes through encodePath, so spaces or slashes cannot split the path.
     */
    fun setMode(token: String, deviceId: String, mode: String): JSONObject =
        request(
            "PUT",
            "/devices/${encodePath(deviceId)}/mode",
            token,
            JSONObject().put("projection_mode", mode)
        )

    fun registerPushToken(
        token: String,
        deviceId: String,
        pushToken: String
    ): JSONObject =
        request(
            "PUT",
            "/devices/${encodePath(deviceId)}/push-token",
            token,
            JSONObject()
                .put("provider", "fcm")
                .put("push_token", pushToken)
        )

    fun removePushToken(token: String, deviceId: String): JSONObject =
        request("DELETE", "/devices/${encodePath(deviceId)}/push-token", token)

    fun rescueStatus(token: String): JSONObject =
        request("GET", "/rescue/status", token)

    fun notifications(token: String): JSONObject =
        request("GET", "/notifications", token)

    /**
     * The IDs are sent as a JSON array, so an empty list sends [].
     */
    fun markReminderNotificationsRead(
        token: String,
        notificationIds: List<String>
    ): JSONObject =
        request(
            "POST",
            "/notifications/reminders/read",
            token,
            JSONObject().put("notification_ids", JSONArray(notificationIds))
        )

    fun dismissReminderNotification(
        token: String,
        notificationId: String
    ): JSONObject =
        request(
            "DELETE",
            "/notifications/reminders/${encodePath(notificationId)}",
            token
        )

    fun completeReminderNotification(
        token: String,
        notificationId: String
    ): JSONObject =
        request(
            "POST",
            "/notifications/reminders/${encodePath(notificationId)}/complete",
            token,
            JSONObject()
        )

    fun snoozeReminderNotification(
        token: String,
        notificationId: String,
        dueAtUtc: String
    ): JSONObject =
        request(
            "POST",
            "/notifications/reminders/${encodePath(notificationId)}/snooze",
            token,
            JSONObject().put("due_at_utc", dueAtUtc)
        )

    fun contacts(token: String): JSONObject =
        request("GET", "/contacts", token)

    fun startContactEmailVerification(token: String, email: String): JSONObject =
        request(
            "POST",
            "/contact-email/start",
            token,
            JSONObject().put("email", email)
        )

    fun verifyContactEmail(token: String, code: String): JSONObject =
        request(
            "POST",
            "/contact-email/verify",
            token,
            JSONObject().put("code", code)
        )

    fun sendContactRequest(token: String, email: String): JSONObject =
        request(
            "POST",
            "/contact-requests",
            token,
            JSONObject().put("email", email)
        )

    fun respondToContactRequest(
        token: String,
        requestId: String,
        accept: Boolean
    ): JSONObject =
        request(
            "POST",
            "/contact-requests/${encodePath(requestId)}/respond",
            token,
            JSONObject().put("accept", accept)
        )

    fun removeContact(token: String, contactId: String): JSONObject =
        request(
            "DELETE",
            "/contacts/${encodePath(contactId)}",
            token
        )

    fun setRescueEnabled(token: String, enabled: Boolean): JSONObject =
        request(
            "POST",
            "/rescue/toggle",
            token,
            JSONObject().put("enabled", enabled)
        )

    /**
     * The limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50. The device ID travels as a
     * header rather than in the path.
     */
    fun projections(token: String, deviceId: String, limit: Int): JSONObject =
        request(
            "GET",
            "/projections?limit=${limit.coerceIn(1, 50)}",
            token,
            deviceId = deviceId
        )

    /**
     * The empty JSONObject makes this POST send "{}" with a JSON content type, and the response is
     * dropped.
     */
    fun acknowledge(token: String, deviceId: String, eventId: String) {
        request(
            "POST",
            "/projections/${encodePath(eventId)}/ack",
            token,
            JSONObject(),
            deviceId
        )
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        deviceId: String? = null
    ): JSONObject {
        // The path is appended verbatim to API_BASE, so it must begin with '/' and carry any query
        // string already encoded.
        val connection = URL("$API_BASE$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The connect timeout is 5 s and the read timeout 7 s, and a timeout surfaces as an
        // exception from responseCode or from reading the body.
        connection.connectTimeout = 5_000
        connection.readTimeout = 7_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        // The Authorization header is only set when a token is given, as login's call omits it.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        deviceId?.let { connection.setRequestProperty("X-Rebirth-Device-Id", it) }
        // doOutput must be set before outputStream is opened, and only requests with a body get a
        // Content-Type.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
        }
        try {
            body?.let {
                connection.outputStream.use { output ->
                    output.write(it.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            val stream = if (
                status in 200..299
            ) {
                connection.inputStream
            } else {
                // errorStream can be null. The stream?.let below then yields empty text, which
                // parses as "{}".
                connection.errorStream
            }
            val responseText = stream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() }.orEmpty()
            // An unparsable body is treated as an empty object
            val json = try {
                JSONObject(responseText.ifBlank { "{}" })
            } catch (e: Exception) {
                JSONObject()
            }
            // The server's "message" field is preferred, and a 404 with no body gives "Rebirth
            // request failed (404).".
            if (status !in 200..299) {
                throw RebirthApiException(
                    status,
                    json.optString("message", "Rebirth request failed ($status).")
                )
            }
            return json
        } finally {
            // The connection is disconnected in finally, so it is released even when writing,
            // reading or the status check throws.
            connection.disconnect()
        }
    }

    // URLEncoder produces form encoding, so spaces become '+' and need to be percent-encoded for paths
    private fun encodePath(value: String): String =
        URLEncoder.encode(
            value,
            Charsets.UTF_8.name()
        ).replace("+", "%20")

    companion object {
        // Every request path is appended to this base; the rebirth.api.base system property
        // points it elsewhere.
        val API_BASE: String
            get() = System.getProperty("rebirth.api.base") ?: "https://app-backend.example/api/app/v1"

        val MODES = listOf("off", "projection", "avatar", "mirror")
    }
}
