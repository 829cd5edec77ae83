/*
 * Posts localized system notifications for app events and for subscription-expiry warnings, all
 * through a single notification channel. Both public entry points first make sure the channel
 * exists, read the "app_language" preference to choose Russian or English text, and then hand a
 * title and message to postNotification. Expiry warnings are rate-limited per calendar day with
 * date and count entries stored in the same preferences file. The channel flag is held only in
 * memory, so each new process checks the channel again on its first call.
 */
package org.amnezia.awg.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationHelper {

    private const val CHANNEL_ID = "xteleport_alerts"
    private const val CHANNEL_NAME = "xTeleport System Alerts"
    /**
     * Becomes true after the first createChannel call on any API level, so later calls return at
     * once.
     */
    private var isChannelCreated = false

    /**
     * On API levels below O no channel is needed, and the call only sets the flag.
     */
    private fun createChannel(context: Context) {
        if (isChannelCreated) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Looking up the channel first means an already-registered channel is left as it is.
            val existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
            if (existingChannel == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Alerts for subscription expirations and connectivity shifts"
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
        isChannelCreated = true
    }

    /**
     * Any type outside the five handled strings returns without posting anything; an
     * "app_language" of "ru" selects Russian and any other value selects English.
     */
    fun showSystemNotification(context: Context, type: String) {
        createChannel(context)
        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val lang = prefs.getString("app_language", "en") ?: "en"
        val isRu = lang == "ru"

        val titleText: String
        val messageText: String
        when (type) {
            "KEY_UPDATE_AVAILABLE" -> {
                titleText = if (isRu) "Доступны новые VPN-ключи" else "New VPN keys available"
                messageText = if (isRu) "Откройте xTeleport, чтобы подтвердить обновление." else "Open xTeleport to approve the update."
            }
            "KEY_RENEWAL" -> {
                titleText = if (isRu) "Обновление ключей" else "Key Renewal"
                messageText = if (isRu) "Ключи шифрования успешно ротированы и обновлены." else "Encryption keys successfully rotated and updated."
            }
            "CONNECTION_DROP" -> {
                titleText = if (isRu) "Разрыв связи" else "Connection Drop"
                messageText = if (isRu) "Соединение разорвано. Попытка восстановить тоннель..." else "Connection lost. Attempting to reconnect tunnel..."
            }
            "SERVER_CHANGE" -> {
                titleText = if (isRu) "Смена сервера" else "Server Change"
                messageText = if (isRu) "Сервер успешно изменен на оптимальную локацию." else "Server changed successfully to the optimal location."
            }
            "CONNECTION_DISRUPTION" -> {
                titleText = if (isRu) "Перебои связи" else "Connection Disruptions"
                messageText = if (isRu) "Зафиксирована нестабильность сети. Переключаемся на резервный узел." else "Network instability detected. Switching to backup server."
            }
            else -> return
        }

        // Deriving the id from the type keeps it the same for every post of one type, so a repeat
        // replaces that type's visible notification instead of stacking a new one.
        val notificationId = type.hashCode() + 1001
        postNotification(context, notificationId, titleText, messageText)
    }

    /**
     * Does nothing when the expiry string is null, empty or unparseable, and also when more than
     * five days remain.
     */
    fun checkAndTriggerExpirationPushes(context: Context, expiresAtIso: String?) {
        if (expiresAtIso.isNullOrEmpty()) return
        createChannel(context)

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val targetDate = try {
            // Keeps the leading yyyy-MM-dd part of an ISO timestamp and drops the time, so the
            // target is local midnight at the start of that date.
            val datePart = expiresAtIso.take(10)
            format.parse(datePart)?.time ?: return
        } catch (e: Exception) {
            return
        }

        val msInADay = 24L * 60 * 60 * 1000
        val diff = targetDate - System.currentTimeMillis()
        // Rounding up turns partial days into whole ones: 30 hours left gives 1.25, which becomes
        // 2 and selects the three-day branch, while 10 hours gives 0.42, which becomes 1 and
        // selects the one-day branch.
        val daysDiff = Math.ceil(diff.toDouble() / msInADay).toInt()

        val prefs = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val lang = prefs.getString("app_language", "en") ?: "en"
        val isRu = lang == "ru"

        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        // Today's compact date is the key for per-day limits: a stored date that differs from it
        // resets the count to zero.
        val todayStr = dateFormat.format(Date())

        when {
            // Zero or negative days means the subscription has expired; this warning can post up
            // to three times per calendar day.
            daysDiff <= 0 -> {
                val prevDate = prefs.getString("last_warn_0d_date", "") ?: ""
                val countToday = if (prevDate == todayStr) prefs.getInt("last_warn_0d_count", 0) else 0
                if (countToday < 3) {
                    val title = if (isRu) "Тариф истек!" else "Subscription Expired!"
                    val msg = if (isRu) "Ежедневное время работы теперь ограничено 20 минутами. Продлите премиум!" else "Your connection time is now limited to 20 min per day. Prolong premium!"
                    // Each branch has its own fixed id, 2001 to 2004, so a repeated warning
                    // replaces the one already shown.
                    postNotification(context, 2004, title, msg)
                    prefs.edit()
                        .putString("last_warn_0d_date", todayStr)
                        .putInt("last_warn_0d_count", countToday + 1)
                        .apply()
                }
            }
            // This branch allows two posts per day, counted in the same way as the expired branch.
            daysDiff == 1 -> {
                val prevDate = prefs.getString("last_warn_1d_date", "") ?: ""
                val countToday = if (prevDate == todayStr) prefs.getInt("last_warn_1d_count", 0) else 0
                if (countToday < 2) {
                    val title = if (isRu) "Остался 1 день!" else "Only 1 Day Left!"
                    val msg = if (isRu) "Срок действия вашего тарифа истекает завтра. Продлите, чтобы избежать ограничений." else "Your premium subscription expires tomorrow. Renew now to avoid daily limits."
                    postNotification(context, 2003, title, msg)
                    prefs.edit()
                        .putString("last_warn_1d_date", todayStr)
                        .putInt("last_warn_1d_count", countToday + 1)
                        .apply()
                }
            }
            // The two- to three-day and four- to five-day branches post at most once per calendar
            // day and store only the date.
            daysDiff in 2..3 -> {
                val prevDate = prefs.getString("last_warn_3d_date", "") ?: ""
                if (prevDate != todayStr) {
                    val title = if (isRu) "Осталось 3 дня подписки!" else "3 Days Remaining!"
                    val msg = if (isRu) "Продлите ваш тариф сейчас, чтобы сохранить высокую скорость." else "Renew your plan now to maintain uninterrupted standard high speed."
                    postNotification(context, 2002, title, msg)
                    prefs.edit().putString("last_warn_3d_date", todayStr).apply()
                }
            }
            daysDiff in 4..5 -> {
                val prevDate = prefs.getString("last_warn_5d_date", "") ?: ""
                if (prevDate != todayStr) {
                    val title = if (isRu) "Предупреждение об истечении" else "Expiry Warning"
                    val msg = if (isRu) "Действие вашего тарифа заканчивается через 5 дней. Пополните баланс." else "Your subscription is expiring in 5 days. Renew now to stay securely connected."
                    postNotification(context, 2001, title, msg)
                    prefs.edit().putString("last_warn_5d_date", todayStr).apply()
                }
            }
        }
    }

    /**
     * Builds the notification on the shared channel and auto-cancels it when tapped; the high
     * priority setting matters only on API levels below O, where there are no channels.
     */
    private fun postNotification(context: Context, id: Int, title: String, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationManager.notify(id, builder.build())
    }
}
