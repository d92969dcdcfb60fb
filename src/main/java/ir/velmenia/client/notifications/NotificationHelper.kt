package ir.velmenia.client.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.velmenia.client.MainActivity
import ir.velmenia.client.R

/** The app's notification channels and the notifications the reminder alarm and the sync worker post. */
object NotificationHelper {
    private const val CHANNEL_REMINDER = "daily_reminder"
    private const val CHANNEL_CLINIC = "clinic_messages"

    // One fixed id, so a reminder still on screen is replaced instead of stacking up day after day.
    private const val REMINDER_ID = 1

    fun ensureChannels(context: Context) {
        // Creating a channel that exists is a no-op, so this is safe at every start (minSdk 26 has channels).
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_REMINDER, "یادآور تمرین روزانه", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_CLINIC, "پیام‌های کلینیک", NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    fun postDailyReminder(context: Context) =
        post(context, CHANNEL_REMINDER, REMINDER_ID, "یادآور تمرین روزانه", "وقت تمرین‌های خانگی امروز است؛ برنامه را باز کنید.")

    /** Keyed by the server's id, so a message that arrives again replaces its earlier notification. */
    fun postClinicMessage(context: Context, id: String, title: String, body: String) =
        post(context, CHANNEL_CLINIC, id.hashCode(), title, body)

    private fun post(context: Context, channel: String, id: Int, title: String, text: String) {
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Without POST_NOTIFICATIONS (asked after sign-in on Android 13+) the system drops the
        // notification quietly, so no permission check is made here.
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
