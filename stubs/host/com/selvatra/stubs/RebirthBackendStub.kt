/*
 * Stand-in for the app's backend, the JSON API that RebirthApiClient calls, which can't be had
 * here. A small working server on loopback (the JDK's HttpServer) that keeps its state in memory:
 * the accounts given when it starts, sign-in tokens, devices with their projection mode and push
 * token, reminders, contact e-mail verification, contact requests and contacts, rescue and
 * projections. What no client call creates is added by addReminder and addProjection; the e-mail
 * verification codes it "sends" are kept in [codes]. Errors answer 400, 401 or 404 with a message.
 */
package com.selvatra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RebirthBackendStub(accounts: Map<String, String>) {
    private class Account(val username: String, val password: String) {
        var rescue = false
        var pendingEmail: String? = null
        var email: String? = null
        val devices = mutableMapOf<String, JSONObject>()
        val reminders = mutableListOf<JSONObject>()
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val accounts = accounts.mapValues { Account(it.key, it.value) }
    private val tokens = mutableMapOf<String, Account>()
    private val requests = mutableListOf<JSONObject>()
    private val contacts = mutableListOf<JSONObject>()
    private val projections = mutableListOf<JSONObject>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The last contact e-mail verification code sent to each account, by username. */
    val codes = mutableMapOf<String, String>()

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}$BASE"

    fun start(): RebirthBackendStub = apply {
        server.createContext(BASE, ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    /** A device's push token, or null when none is set. */
    @Synchronized
    fun pushToken(username: String, deviceId: String): String? =
        account(username).devices[deviceId]?.optString("push_token")?.ifEmpty { null }

    @Synchronized
    fun device(username: String, deviceId: String): JSONObject? = account(username).devices[deviceId]

    @Synchronized
    fun addReminder(username: String, title: String, dueAtUtc: String): String = newId().also {
        account(username).reminders += JSONObject().put("id", it).put("type", "reminder").put("title", title)
            .put("due_at_utc", dueAtUtc).put("read", false).put("status", "pending")
    }

    @Synchronized
    fun addProjection(username: String, deviceId: String, text: String): String = newId().also {
        projections += JSONObject().put("id", it).put("username", username).put("device_id", deviceId)
            .put("text", text).put("acknowledged", false)
    }

    private fun account(username: String) = accounts.getValue(username)

    private fun newId() = "n${nextId++}"

    private fun handle(exchange: HttpExchange) {
        val (status, response) = try {
            val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val parts = exchange.requestURI.rawPath.removePrefix(BASE).trim('/').split('/')
                .map { URLDecoder.decode(it, "UTF-8") }
            200 to route(exchange, parts, JSONObject(text.ifBlank { "{}" }))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("message", failure.message)
        } catch (error: JSONException) {
            400 to JSONObject().put("message", "Bad request: ${error.message}")
        }
        val bytes = response.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange, p: List<String>, body: JSONObject): JSONObject {
        val method = exchange.requestMethod
        if (method == "POST" && p == listOf("login")) {
            val account = accounts[body.getString("username")]
                ?.takeIf { it.password == body.getString("password") }
                ?: throw Failure(401, "Wrong username or password.")
            val token = UUID.randomUUID().toString()
            tokens[token] = account
            return JSONObject().put("access_token", token).put("expires_in", 2_592_000)
                .put("account", JSONObject().put("username", account.username))
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val me = tokens[token] ?: throw Failure(401, "Sign in again.")
        return when {
            method == "POST" && p == listOf("logout") -> JSONObject().put("signed_out", tokens.remove(token) != null)
            method == "POST" && p == listOf("devices", "register") -> {
                val id = body.getString("device_id")
                val device = me.devices.getOrPut(id) { JSONObject().put("device_id", id) }
                listOf("display_name", "platform", "timezone").forEach { device.put(it, body.optString(it)) }
                JSONObject().put("device", device.put("projection_mode", mode(body)))
            }
            p.size == 3 && p[0] == "devices" -> {
                val device = me.devices[p[1]] ?: throw Failure(404, "Unknown device.")
                when ("$method ${p[2]}") {
                    "PUT mode" -> device.put("projection_mode", mode(body))
                    "PUT push-token" -> device.put("push_provider", body.getString("provider"))
                        .put("push_token", body.getString("push_token").ifBlank { throw Failure(400, "Empty push token.") })
                    "DELETE push-token" -> device.apply { remove("push_provider"); remove("push_token") }
                    else -> throw Failure(404, "No such call.")
                }
                JSONObject().put("device", device)
            }
            method == "GET" && p == listOf("rescue", "status") -> JSONObject().put("enabled", me.rescue)
            method == "POST" && p == listOf("rescue", "toggle") -> {
                me.rescue = body.getBoolean("enabled")
                JSONObject().put("enabled", me.rescue)
            }
            method == "GET" && p == listOf("notifications") ->
                JSONObject().put("notifications", JSONArray(me.reminders.filter { it.getString("status") != "dismissed" }))
            method == "POST" && p == listOf("notifications", "reminders", "read") -> {
                val ids = body.getJSONArray("notification_ids").let { ids -> (0 until ids.length()).map(ids::getString) }
                val read = me.reminders.filter { it.getString("id") in ids }
                read.forEach { it.put("read", true) }
                JSONObject().put("updated", read.size)
            }
            p.size in 3..4 && p[0] == "notifications" && p[1] == "reminders" -> {
                val reminder = me.reminders.firstOrNull { it.getString("id") == p[2] && it.getString("status") != "dismissed" }
                    ?: throw Failure(404, "Unknown reminder.")
                when ("$method ${p.getOrNull(3)}") {
                    "DELETE null" -> reminder.put("status", "dismissed")
                    "POST complete" -> reminder.put("status", "completed")
                    "POST snooze" -> reminder.put("status", "snoozed")
                        .put("due_at_utc", body.getString("due_at_utc").ifBlank { throw Failure(400, "No due time.") })
                    else -> throw Failure(404, "No such call.")
                }
                JSONObject().put("notification", reminder)
            }
            method == "GET" && p == listOf("contacts") -> JSONObject()
                .put("contact_email", me.email ?: JSONObject.NULL)
                .put("contacts", JSONArray(contactsOf(me).map {
                    JSONObject().put("id", it.getString("id")).put("username", other(it, me))
                }))
                .put("incoming_requests", JSONArray(requests.filter {
                    it.getString("to") == me.username && it.getString("status") == "pending"
                }))
            method == "DELETE" && p.size == 2 && p[0] == "contacts" -> {
                val contact = contactsOf(me).firstOrNull { it.getString("id") == p[1] } ?: throw Failure(404, "Unknown contact.")
                contacts.remove(contact)
                JSONObject().put("removed", contact.getString("id"))
            }
            method == "POST" && p == listOf("contact-email", "start") -> {
                val email = body.getString("email").trim()
                if (!email.contains('@')) throw Failure(400, "Not an e-mail address.")
                me.pendingEmail = email
                codes[me.username] = "%06d".format((0 until 1_000_000).random())
                JSONObject().put("sent", true).put("email", email)
            }
            method == "POST" && p == listOf("contact-email", "verify") -> {
                if (me.pendingEmail == null || body.getString("code") != codes[me.username]) throw Failure(400, "Wrong code.")
                me.email = me.pendingEmail
                me.pendingEmail = null
                codes.remove(me.username)
                JSONObject().put("verified", true).put("email", me.email)
            }
            method == "POST" && p == listOf("contact-requests") -> {
                val email = body.getString("email").trim()
                val to = accounts.values.firstOrNull { it != me && it.email.equals(email, ignoreCase = true) }
                    ?: throw Failure(404, "No account has verified that e-mail.")
                val request = JSONObject().put("id", newId()).put("from", me.username).put("to", to.username)
                    .put("status", "pending")
                requests += request
                JSONObject().put("request", request)
            }
            method == "POST" && p.size == 3 && p[0] == "contact-requests" && p[2] == "respond" -> {
                val request = requests.firstOrNull {
                    it.getString("id") == p[1] && it.getString("to") == me.username && it.getString("status") == "pending"
                } ?: throw Failure(404, "Unknown contact request.")
                val accept = body.getBoolean("accept")
                request.put("status", if (accept) "accepted" else "declined")
                if (accept) contacts += JSONObject().put("id", newId()).put("a", request.getString("from")).put("b", me.username)
                JSONObject().put("request", request)
            }
            method == "GET" && p == listOf("projections") -> {
                val device = projectionDevice(exchange, me)
                val limit = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("limit=") }
                    ?.substringAfter('=')?.toIntOrNull() ?: 20
                JSONObject().put("projections", JSONArray(projections.filter {
                    it.getString("username") == me.username && it.getString("device_id") == device && !it.getBoolean("acknowledged")
                }.take(limit).map { JSONObject().put("id", it.getString("id")).put("text", it.getString("text")) }))
            }
            method == "POST" && p.size == 3 && p[0] == "projections" && p[2] == "ack" -> {
                val device = projectionDevice(exchange, me)
                val projection = projections.firstOrNull {
                    it.getString("id") == p[1] && it.getString("username") == me.username && it.getString("device_id") == device
                } ?: throw Failure(404, "Unknown projection.")
                JSONObject().put("acknowledged", projection.put("acknowledged", true).getString("id"))
            }
            else -> throw Failure(404, "No such call: $method /${p.joinToString("/")}")
        }
    }

    private fun mode(body: JSONObject): String =
        body.getString("projection_mode").takeIf { it in MODES } ?: throw Failure(400, "Unknown projection mode.")

    private fun contactsOf(me: Account) = contacts.filter { it.getString("a") == me.username || it.getString("b") == me.username }

    private fun other(contact: JSONObject, me: Account) =
        if (contact.getString("a") == me.username) contact.getString("b") else contact.getString("a")

    private fun projectionDevice(exchange: HttpExchange, me: Account): String =
        exchange.requestHeaders.getFirst("X-Rebirth-Device-Id")?.takeIf { it in me.devices }
            ?: throw Failure(404, "Unknown device.")

    companion object {
        const val BASE = "/api/app/v1"
        val MODES = listOf("off", "projection", "avatar", "mirror")
    }
}
