/*
 * Builds the account-state texts and banner from the account JSON, and reads its two server
 * arrays. lockedMessage and AccountNotice both check the suspended flag and the expires_on string,
 * and the banner also counts the days from today to expires_on. addrSig and findServer both walk
 * servers and then legacy_servers in the same order. addrSig flattens every address into one
 * comparable string, and findServer returns the first entry whose name matches.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// ──────────── 계정 상태 알림 ────────────

/** 잠금 사유에 맞는 메시지 — 만료일은 '-'를 '.'로 바꿔 안내한다. */
fun lockedMessage(account: JSONObject?): String =
    if (account?.optBoolean("suspended") == true)
        /**
         * A suspended account gets this message whatever its expiry. A null account reads as not
         * suspended, so it takes the expiry branch, and the missing date fills {0} with an empty
         * string.
         */
        L.t("고객센터로 문의해 주세요.")
    else
        L.t(
            "{0}에 사용 기간이 끝났습니다.\n기간을 연장한 뒤 다시 사용할 수 있습니다.",
            account?.optString("expires_on")?.replace("-", ".") ?: "")

/** 계정 정지·만료 또는 만료 임박을 알리는 배너. */
@Composable
fun AccountNotice(account: JSONObject?, locked: Boolean) {
    // No account means no banner, even when locked is true.
    if (account == null) return
    val days = try {
        // optString gives "" for a missing key, and LocalDate.parse throws on that or on a
        // malformed date. days then becomes null, so no expiry-soon banner is shown.
        ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account.optString("expires_on")))
    } catch (e: Exception) { null }
    // Example: not locked with expiry three days ahead gives days = 3, so msg is the
    // remaining-days text filled with 3 on the third background colour.
    val (msg, color) = when {
        // When locked, suspension wins over expiry. If the account is suspended but not locked,
        // the day check decides instead.
        locked && account.optBoolean("suspended") ->
            L.t("사용이 정지된 계정입니다. 고객센터로 문의해 주세요.") to Color(0xFFFDE2E2)
        locked -> L.t("사용 기간이 끝났습니다. 기간을 연장한 뒤 다시 사용할 수 있습니다.") to Color(0xFFFDE2E2)
        // Only 0 to 7 days left shows the warning. A past date that is not locked gives a negative
        // count and falls through to no banner.
        days != null && days in 0L..7L ->
            (if (days == 0L) L.t("오늘 사용 기간이 끝납니다.")
             else L.t("사용 기간이 {0}일 남았습니다.", days)) to Color(0xFFFFF4D6)
        else -> return  // 만료까지 넉넉하면 배너 없음
    }
    // The background comes after clip, so the colour fills the 12dp rounded shape. The padding
    // comes last, so it sits inside the coloured area.
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(color).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon depends on locked alone, so the suspended and expired banners share it.
        Text(if (locked) "⛔" else "⏰", fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        Text(msg, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** 계정의 서버(통합+레거시) 주소 서명. 이름=IP(없으면 host); 를 정렬 없이 잇는다. */
internal fun addrSig(account: JSONObject?): String = buildString {
    // servers come before legacy_servers, in array order, so reordering changes the signature.
    // Example: name "a" with empty ip and host "h" gives "a=h;".
    for (k in listOf("servers", "legacy_servers")) {
        // A missing or non-array key is skipped. An account without legacy_servers signs only
        // servers, and a null account gives an empty string.
        val arr = account?.optJSONArray(k) ?: continue
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            append(s.optString("name")).append('=')
                .append(s.optString("ip").ifEmpty { s.optString("host") }).append(';')
        }
    }
}

/**
 * The first name match wins, and servers are searched before legacy_servers.
 */
internal fun findServer(account: JSONObject, name: String): JSONObject? {
    for (k in listOf("servers", "legacy_servers")) {
        val arr = account.optJSONArray(k) ?: continue
        for (i in 0 until arr.length()) {
            // Names are compared exactly. An entry without a name reads as an empty name and
            // matches only an empty query.
            if (arr.getJSONObject(i).optString("name") == name) return arr.getJSONObject(i)
        }
    }
    // doConnect treats this null as a sign that the server is gone after a config refresh, and
    // drops that plan step.
    return null
}
