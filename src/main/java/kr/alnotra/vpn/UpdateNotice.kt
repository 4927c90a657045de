/*
 * Asks Updater for a release and posts a notification that opens MainActivity. It then saves that
 * release's code in the "nuri" preferences, so each release is announced once.
 */
package kr.alnotra.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Shows a notification once for each new release reported by Updater. */
object UpdateNotice {
    private const val CHANNEL = "update"

    fun checkAndNotify(ctx: Context) {
        // Runs before the L.t calls in notify.
        L.init(ctx)
        val info = Updater.check() ?: return
        val prefs = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)
        if (prefs.getInt("notified_update", 0) == info.code) return // once per release
        notify(ctx, info)
        // The code is saved even when posting failed for lack of permission, so that release is
        // not retried.
        prefs.edit().putInt("notified_update", info.code).apply()
    }

    private fun notify(ctx: Context, info: Updater.Info) {
        // Channels exist only from Android O, and creating the same id again makes no duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, L.t("앱 업데이트"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(
            ctx, 1, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(L.t("누리 VPN 새 버전 {0}", info.name))
            .setContentText(info.notes.ifEmpty { L.t("눌러서 업데이트하세요") })
            .setContentIntent(open).setAutoCancel(true).build()
        try { NotificationManagerCompat.from(ctx).notify(2, notif) } catch (_: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }
}
