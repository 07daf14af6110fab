/*
 * Sets up the main screen: a transparent web layer over the stage, a sign-in panel that is hidden
 * whenever a stored session loads, and a notifications list. Sign-in and the notification fetch
 * both run on one single-thread executor, so they run one at a time in the order they were queued.
 * Each one hands its result back to the UI thread with runOnUiThread. A successful sign-in saves
 * the session through RebirthSessionStore and then registers the device in "projection" mode. An
 * intent flagged by RebirthMessagingService, whether it arrives at creation or later, fills the
 * list from the server.
 */
package com.selvatra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONArray

class MainActivity : Activity() {
    /**
     * A single worker keeps sign-in and notification fetches serialized, so a fetch queued after a
     * sign-in sees the saved session's effects on the server.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var store: RebirthSessionStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Transparent so the stage shows through; TouchThroughWebView passes taps down to it.
        findViewById<WebView>(R.id.web_layer).setBackgroundColor(Color.TRANSPARENT)
        store = RebirthSessionStore(this)
        // load() returns null for expired or tampered sessions as well as missing ones (see
        // SessionStoreTest), so in those cases the panel stays shown.
        if (store.load() != null) findViewById<View>(R.id.sign_in_panel).visibility = View.GONE
        findViewById<Button>(R.id.sign_in).setOnClickListener { signIn() }
        openNotifications(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see this one and not the launch
        // intent.
        setIntent(intent)
        openNotifications(intent)
    }

    override fun onDestroy() {
        // Already queued tasks may still run after this, but no new work is accepted.
        executor.shutdown()
        super.onDestroy()
    }

    private fun signIn() {
        // The username is trimmed but the password is not, so spaces inside a password are kept.
        val username = findViewById<EditText>(R.id.username).text.toString().trim()
        val password = findViewById<EditText>(R.id.password).text.toString()
        val message = findViewById<TextView>(R.id.sign_in_message)
        // Clears any earlier error before the new attempt, so a stale message is not shown while
        // the request runs.
        message.text = ""
        executor.execute {
            val error = try {
                val api = RebirthApiClient()
                val login = api.login(username, password)
                val session = RebirthSession(
                    login.accessToken,
                    login.username,
                    System.currentTimeMillis() + login.expiresInSeconds * 1000,
                    "projection",
                )
                // The session is saved before device registration, so a failed registration still
                // leaves a stored session while the panel shows the error.
                store.save(session)
                api.registerDevice(session.accessToken, store.deviceId(), session.projectionMode)
                null
            } catch (error: Exception) {
                // An exception with no message falls back to its class name, so the panel never
                // gets an empty error string.
                error.message ?: error.javaClass.simpleName
            }
            runOnUiThread {
                if (error == null) findViewById<View>(R.id.sign_in_panel).visibility = View.GONE else message.text = error
            }
        }
    }

    private fun openNotifications(intent: Intent) {
        // Only intents carrying the open-notifications extra as true load the list; any other
        // intent does nothing here.
        if (!intent.getBooleanExtra(RebirthMessagingService.EXTRA_OPEN_NOTIFICATIONS, false)) return
        // Without a stored session nothing is fetched and the list stays hidden.
        val session = store.load() ?: return
        val list = findViewById<TextView>(R.id.notifications)
        executor.execute {
            val text = try {
                // A missing "notifications" array is treated as empty; each title is read with
                // optString, so an item without one shows as a blank line.
                val items = RebirthApiClient().notifications(session.accessToken).optJSONArray("notifications") ?: JSONArray()
                (0 until items.length()).joinToString("\n") { items.getJSONObject(it).optString("title") }
                    .ifEmpty { "No notifications" }
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
            runOnUiThread {
                list.text = text
                list.visibility = View.VISIBLE
            }
        }
    }
}
