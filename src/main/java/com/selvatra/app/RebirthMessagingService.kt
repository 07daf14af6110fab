/*
 * Receives Firebase Cloud Messaging tokens and messages. A new token is fingerprinted and
 * time-stamped in shared preferences, then registered with the API on a background thread when a
 * usable stored session exists, and the result is written back to the same preferences. Each
 * incoming message is time-stamped and routed by its data type. Voice types become a clamped
 * speech plan and return early, while every other type becomes a notification that opens
 * MainActivity. createChannels runs on each message so the channels exist before notify.
 */
package com.selvatra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

class RebirthMessagingService : FirebaseMessagingService() {
    /**
     * A single thread makes token registrations run one at a time, in arrival order, away from the
     * callback thread; onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val preferences = getSharedPreferences("rebirth_app_preferences", MODE_PRIVATE)
        // Only a short hex fingerprint of the token is stored, never the token itself.
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).take(6)
            .joinToString("") { "%02x".format(it) }
        // The error is blanked before each attempt, so a stale error from an earlier token does
        // not outlive a newer one; the success or failure branch below then overwrites these keys.
        preferences.edit().putLong("push_token_last_available_at", System.currentTimeMillis())
            .putString("push_token_fingerprint", digest)
            .putLong("push_registration_last_attempt_at", System.currentTimeMillis())
            .putString("push_registration_last_error", "").apply()
        // load returns null when the session is missing, expired or cannot be decrypted, and also
        // wipes the stored entry; the token is then only recorded locally.
        val session = RebirthSessionStore(this).load() ?: return
        executor.execute {
            try {
                RebirthApiClient().registerPushToken(session.accessToken, RebirthSessionStore(this).deviceId(), token)
                preferences.edit().putLong("push_registration_last_success_at", System.currentTimeMillis())
                    .putString("push_registration_last_error", "").apply()
            } catch (error: Exception) {
                // Keeps the exception class and at most 180 characters of its message, so a long
                // server error cannot bloat preferences.
                preferences.edit().putString("push_registration_last_error", "${error.javaClass.simpleName}: ${error.message.orEmpty().take(180)}").apply()
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Only the last 12 characters of the message id are stored.
        getSharedPreferences("rebirth_app_preferences", MODE_PRIVATE).edit()
            .putLong("last_fcm_callback_at", System.currentTimeMillis())
            .putString("last_fcm_message_id", message.messageId.orEmpty().takeLast(12)).apply()
        createChannels(this)
        // Lowercasing with Locale.ROOT makes matching case-insensitive, so "Reminder" and
        // "reminder" pick the same path and channel.
        val type = message.data["type"].orEmpty().lowercase(Locale.ROOT)
        if (type == "local_voice" || type == "rebirth_voice") {
            val text = message.data["text"].orEmpty()
            val speed = message.data["speed"]?.toFloatOrNull() ?: 1.0f
            val pitch = message.data["pitch"]?.toFloatOrNull() ?: 1.0f
            val volume = message.data["volume"]?.toFloatOrNull() ?: 1.0f
            val pauseAfterMs = message.data["pause_after_ms"]?.toLongOrNull() ?: 0L
            val style = message.data["style"].orEmpty().ifBlank { "neutral" }
            val voiceProfile = message.data["voice_profile"].orEmpty().ifBlank { "prototype-default" }
            val planSegments = RebirthSpeechMarkup.parse(text)
            // Message-level values multiply each parsed segment's own value and are then clamped:
            // a message speed of 1.5 on a segment at 1.6 gives 2.4, which is cut to 2.0. Segments
            // still in neutral style take the message style. The message pause is added only to
            // the last segment, capped at 5000 ms.
            val preparedSegments = planSegments.mapIndexed { index, segment ->
                val isLast = index == planSegments.lastIndex
                segment.copy(
                    style = if (segment.style == "neutral") style else segment.style,
                    speed = (speed * segment.speed).coerceIn(0.5f, 2.0f),
                    pitch = (pitch * segment.pitch).coerceIn(0.84f, 1.19f),
                    volume = (volume * segment.volume).coerceIn(0f, 1.25f),
                    pauseAfterMs = (segment.pauseAfterMs + if (isLast) pauseAfterMs else 0L).coerceAtMost(5_000L)
                )
            }
            // Falls back to the plain local voice with markup tags stripped.
            RebirthNeuralSpeech.speakPlan(this, preparedSegments, voiceProfile) {
                // The fallback gets the raw message values, with volume held to 1 rather than the
                // plan's 1.25 ceiling.
                RebirthLocalSpeech.speak(this, text.replace(Regex("\\[[^]]*]"), ""), speed, pitch, volume.coerceAtMost(1f), pauseAfterMs, style)
            }
            getSharedPreferences("rebirth_app_preferences", MODE_PRIVATE).edit()
                .putLong("last_local_voice_at", System.currentTimeMillis()).apply()
            // Voice messages never post a notification, and they are spoken even when notification
            // permission is denied.
            return
        }
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant drops the message silently,
        // before last_system_push_at is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        getSharedPreferences("rebirth_app_preferences", MODE_PRIVATE).edit()
            .putLong("last_system_push_at", System.currentTimeMillis()).apply()
        val channelId = when (type) {
            "reminder" -> CHANNEL_REMINDERS
            "message", "ai_message" -> CHANNEL_MESSAGES
            else -> CHANNEL_GENERAL
        }
        val title = when (type) {
            "reminder" -> "Rebirth reminder"
            "message", "ai_message" -> "New AI message"
            else -> "New Rebirth notification"
        }
        val launch = Intent(this, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN_NOTIFICATIONS, true)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent and refresh its extras; FLAG_IMMUTABLE stops senders from altering the
        // intent.
        val pending = PendingIntent.getActivity(
            this,
            9101,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Title and text depend only on the type and never on the payload. Below Android 8 the
        // sound, vibration and priority set here apply; on later versions the channel settings
        // govern.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("Open Rebirth to view it securely.")
            .setColor(Color.rgb(61, 213, 190))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setVibrate(longArrayOf(0, 180, 100, 180))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Same notification_id replaces the earlier notification; without one a time-based id is used.
        val notificationId = message.data["notification_id"].orEmpty().hashCode().takeIf { it != 0 }
            ?: (System.currentTimeMillis() and 0x7fffffffL).toInt()
        // The time-based id keeps only the low 31 bits of the clock, so it stays non-negative
        // after toInt.
        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    override fun onDestroy() {
        // shutdown accepts no new tasks but lets a registration already queued run to completion.
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_REMINDERS = "rebirth_reminders_v3"
        const val CHANNEL_MESSAGES = "rebirth_ai_messages_v3"
        const val CHANNEL_GENERAL = "rebirth_general_v3"
        const val EXTRA_OPEN_NOTIFICATIONS = "rebirth_open_notifications"

        /**
         * Creating a channel whose id already exists leaves its sound, vibration and importance
         * unchanged, so different settings take effect only under a new channel id.
         */
        fun createChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audio = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val channels = listOf(
                NotificationChannel(CHANNEL_REMINDERS, "Reminders (audible)", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_MESSAGES, "AI messages (audible)", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_GENERAL, "Rebirth notifications", NotificationManager.IMPORTANCE_DEFAULT)
            )
            channels.forEach { channel ->
                channel.enableVibration(true)
                // Zero delay, a 180 ms buzz, a 100 ms pause, then a 180 ms buzz; this is the same
                // pattern the notification builder sets.
                channel.vibrationPattern = longArrayOf(0, 180, 100, 180)
                channel.lightColor = Color.rgb(61, 213, 190)
                channel.setSound(sound, audio)
            }
            manager.createNotificationChannels(channels)
        }
    }
}
