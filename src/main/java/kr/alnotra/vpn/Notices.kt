package kr.alnotra.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow

// 공지사항: 서버에서 받아 상단 배너 + 본문 확장 팝업(중요, 1회) + 소식지 페이지
object Notices {
    // 알림을 눌러 들어올 때 인텐트에 붙는 extra 키
    const val OPEN_EXTRA = "open_notices"

    data class Item(val id: Int, val title: String, val body: String, val important: Boolean, val at: String)

    val list = MutableStateFlow<List<Item>>(emptyList())
    val unread = MutableStateFlow(0)
    val popup = MutableStateFlow<Item?>(null)   // 본문 확장형 팝업(중요 공지, 미확인)
    val banner = MutableStateFlow<Item?>(null)  // 상단 배너(전체 공지: 중요·일반 모두, 미확인·미숨김)
    val openPage = MutableStateFlow(false)      // 소식지 페이지 열림

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE)
    private fun ids(ctx: Context, key: String) = prefs(ctx).getStringSet(key, emptySet()) ?: emptySet()

    /**
     * Stores a new set built with plus, so the set from getStringSet is never changed in place.
     */
    private fun add(ctx: Context, key: String, id: Int) =
        prefs(ctx).edit().putStringSet(key, ids(ctx, key) + id.toString()).apply()

    // 서버에서 공지 목록을 받아 갱신하고, 표시할 팝업(중요 중 미확인 1건)을 정한다.
    fun fetch(ctx: Context, token: String): List<Item> {
        L.init(ctx)
        /**
         * On failure the previous list is returned and no state is touched.
         */
        val r = try { Api.notices(token) } catch (e: Exception) { return list.value }
        val arr = r.optJSONArray("notices")
        /**
         * A missing "notices" array yields an empty list, which clears every notice.
         */
        val items = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            Item(o.optInt("id"), o.optString("title"), o.optString("body"), o.optBoolean("important"), o.optString("at"))
        }
        list.value = items
        recount(ctx)
        // 본문 확장형 팝업: 중요 공지 중 아직 보여준 적 없는 1건
        val popped = ids(ctx, "notice_popped")
        /**
         * A popup already showing is kept until dismissed, so a refetch cannot swap it.
         */
        if (popup.value == null) popup.value = items.firstOrNull { it.important && it.id.toString() !in popped }
        return items
    }

    // 읽음 카운트 재계산 + 상단 배너(미확인 전체 공지) 갱신
    private fun recount(ctx: Context) {
        val read = ids(ctx, "notice_read")
        unread.value = list.value.count { it.id.toString() !in read }
        val hidden = ids(ctx, "notice_banner_hidden")
        // Only one banner at a time: the first notice neither read nor hidden.
        banner.value = list.value.firstOrNull { it.id.toString() !in read && it.id.toString() !in hidden }
    }

    // 상단 배너를 닫고, 다음 공지가 있으면 그 자리에 배너가 이어서 올라온다(한 번에 하나씩).
    fun hideBanner(ctx: Context) {
        banner.value?.id?.let { add(ctx, "notice_banner_hidden", it) }
        recount(ctx)
    }

    fun markAllRead(ctx: Context) {
        prefs(ctx).edit().putStringSet("notice_read", ids(ctx, "notice_read") + list.value.map { it.id.toString() }).apply()
        recount(ctx)
    }

    // 본문 팝업(중요) 닫기 = 읽음 처리 + 다시 안 뜨게
    fun dismissPopup(ctx: Context) {
        // Marks popped and read together, so it never pops again and the unread count drops.
        popup.value?.let { add(ctx, "notice_popped", it.id); add(ctx, "notice_read", it.id) }
        popup.value = null
        recount(ctx)
    }

    // 아직 알리지 않은 중요 공지를 최대 2건 OS 알림으로 띄운다.
    fun checkAndNotify(ctx: Context, token: String) {
        val notified = ids(ctx, "notice_notified")
        // Notified ids are separate from read ones, so each important notice alerts only once.
        val fresh = fetch(ctx, token).filter { it.important && it.id.toString() !in notified }
        // At most two alerts per call; unmarked ones come up on the next call.
        for (n in fresh.take(2)) { notify(ctx, n); add(ctx, "notice_notified", n.id) }
    }

    // 주어진 제목·본문을 곧바로 OS 알림으로 띄운다.
    fun notifyText(ctx: Context, title: String, body: String) =
        notify(ctx, Item(999, title, body, true, ""))

    private fun notify(ctx: Context, n: Item) {
        // Channels exist only from API 26; recreating the same id does not duplicate it.
        if (Build.VERSION.SDK_INT >= 26)
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("notice", L.t("공지"), NotificationManager.IMPORTANCE_DEFAULT))
        // 알림을 누르면 MainActivity를 열고 OPEN_EXTRA를 넘긴다
        val pi = PendingIntent.getActivity(ctx, 3,
            Intent(ctx, MainActivity::class.java).putExtra(OPEN_EXTRA, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val note = NotificationCompat.Builder(ctx, "notice")
            .setSmallIcon(R.drawable.ic_vpn).setContentTitle(n.title)
            .setContentText(n.body).setStyle(NotificationCompat.BigTextStyle().bigText(n.body))
            .setContentIntent(pi).setAutoCancel(true).build()
        // Notification id is 100 + id % 1000, so ids 5 and 1005 both use 105 and replace each
        // other. A SecurityException skips the alert.
        try { NotificationManagerCompat.from(ctx).notify(100 + (n.id % 1000), note) } catch (e: SecurityException) {}
    }
}
