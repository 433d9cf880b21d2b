package pro.zallatia.vpn

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object SupportNotifications {
    const val EXTRA_OPEN_SUPPORT = "open_support"

    private const val CHANNEL_ID = "support_updates"
    private const val NOTIFICATION_ID = 2202

    fun notifyIfChanged(context: Context, tickets: List<ApiClient.SupportTicket>) {
        val visibleTickets = visibleSupportTickets(tickets)
        val unreadCount = visibleSupportUnreadCount(visibleTickets)
        val manager = NotificationManagerCompat.from(context)
        // Cancelling happens before the permission check, so a stale notification is removed even
        // without POST_NOTIFICATIONS.
        if (unreadCount <= 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        val unreadTicket = visibleTickets
            .filter { ticket -> ticket.unread }
            .maxByOrNull { ticket -> ticket.updatedAt + ticket.id }
        val marker = unreadTicket?.let { ticket -> "${ticket.updatedAt}${ticket.id}$unreadCount" }.orEmpty()
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returns before the marker is saved, so the same unread state can still notify once
            // permission is granted.
            return
        }
        val preferences = context.getSharedPreferences("support_notifications", Context.MODE_PRIVATE)
        // Skips a blank marker and a marker equal to the last posted one, so refreshes with
        // unchanged tickets do not alert again.
        if (marker.isBlank() || preferences.getString("last_marker", "") == marker) return
        // Saved before notify; if posting fails, this state is not retried.
        preferences.edit().putString("last_marker", marker).apply()
        createChannel(context)
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_SUPPORT, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // refreshes its extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = if (unreadCount == 1) {
            "В техподдержке появился новый ответ"
        } else {
            "Новых сообщений и изменений: $unreadCount"
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_support)
            .setContentTitle("Техническая поддержка ZallaTia")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setNumber(unreadCount)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Posting failures are swallowed; the saved marker stays.
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    private fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ответы техподдержки",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Новые ответы и изменения статуса заявок ZallaTia" }
        manager?.createNotificationChannel(channel)
    }
}
