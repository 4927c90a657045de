/*
 * Exercises the main screen's server list against the ApiServer from StandIn, and two pure
 * functions behind it. UI tests sign in through the form, then read what was saved to prefs after
 * taps. bestServer ranks servers from pings and levels, and buildPlan orders the connection
 * attempts; both are called with ServerItem values built by srv. AskAutoTest, in the same file,
 * starts pre-signed-in with a manual protocol saved, to reach a one-time prompt.
 */
package kr.alnotra.vpn

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The main screen's server list, selection, tabs and wide layout, against the API stand-in (on a phone-sized
 *  screen: Robolectric's default 470 dp height leaves the list no room under the header). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ServerListTest {
    /**
     * Prefs must be cleared and lang set before createAndroidComposeRule launches MainActivity,
     * hence order 0.
     */
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity
    /**
     * True when any Text of the node is only digits and "ms", such as "42ms"; matches covers the
     * whole string, so "ms" alone or "~42ms" do not count.
     */
    private val pinged = SemanticsMatcher("a ping") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d+ms")) }
    }

    /**
     * Scrolls the lazy list, the one node with a scroll-to-index action, until a row with this
     * title is composed; off-screen rows do not exist as nodes until then.
     */
    private fun row(title: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))

    /** The stand-in's servers with titles, levels and pings; a tap selects (and saves) one; a tab filters. */
    @Test fun listSelectAndFilter() {
        compose.signIn("demo", "demo1234")
        // The list has loaded once this text appears.
        compose.waitText("→ 홍콩 1")
        // Each title is paired with the level label the server's data gives that server.
        for ((title, level) in listOf("홍콩 1" to "쾌적", "일본 1" to "원활", "싱가포르 1" to "바쁨", "미국 1" to "점검 중")) {
            row(title)
            // Pings are measured after the list appears, hence the longer timeout.
            compose.waitUntil(15_000) {
                // All three matchers apply to one node, so title, level and ping must sit in the
                // same merged row.
                compose.onAllNodes(hasText(title) and hasText(level) and pinged).fetchSemanticsNodes().isNotEmpty()
            }
        }
        row("일본 1")
        compose.onNodeWithText("일본 1").performClick()
        compose.waitUntil { !compose.has("선택됨") }
        // The saved value is the server's name from the data, not its displayed title.
        assertEquals("jp1", prefs(ctx).getString("server", null))
        compose.onNodeWithText("UDP 모드").performScrollTo().performClick()
        // The tab filters: "싱가포르 1" drops out while "미국 1" is still reachable below.
        compose.waitUntil { !compose.has("싱가포르 1") }
        row("미국 1")
        assertEquals("hysteria2", prefs(ctx).getString("proto", null))
    }

    /** A fixed-IP user gets the legacy layout: notice, 내 고정IP 서버 first, then the spare servers; hk-fixed is chosen. */
    @Test fun fixedUserLegacyLayout() {
        compose.signIn("fixed", "fixed1234")
        compose.waitText("📌 고정IP는 '홍콩 고정IP' 서버로 연결할 때만 적용됩니다")
        compose.onNodeWithText("내 고정IP 서버").assertExists()
        row("예비 서버 (고정IP 아님)")
        row("홍콩 1")
        // This user's saved server is "hk-fixed" without any tap.
        assertEquals("hk-fixed", prefs(ctx).getString("server", null))
    }

    /** A wide screen shows the side pane with its three tabs; its settings page sits beside the list, and a
     *  language chosen there fetches the list again in that language. */
    @Config(qualifiers = "w800dp-h600dp")
    @Test fun wideSidePaneAndLanguage() {
        compose.signIn("demo", "demo1234")
        compose.waitText("→ 홍콩 1")
        // Each label goes through L.t, so the check uses the text of the current language.
        val tabs = listOf("\uacf5\uc9c0", "\uc124\uc815", "\ub0b4 \uc811\uc18d \uae30\uae30").map { L.t(it) }
        for (t in tabs) assertTrue(t, compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText(tabs[1]).performClick()
        compose.onNodeWithText("English").performClick()
        // finally restores ko even if the wait times out, since L's language outlives the
        // activity.
        try { compose.waitText("→ Hong Kong 1") } finally { L.set(ctx, "ko") }
    }

    /** A failed fetch keeps the saved list and shows its message. */
    @Test fun failedRefreshKeepsList() {
        compose.signIn("demo", "demo1234")
        compose.waitText("→ 홍콩 1")
        // With the server gone, the refresh below can only fail.
        standIn.api.stop()
        compose.onNodeWithContentDescription("새로고침").performClick()
        // The failing request needs time to give up, hence the long timeout.
        compose.waitText("서버 목록을 받지 못했습니다 (저장된 목록 사용)", 40_000)
        assertTrue(compose.has("→ 홍콩 1"))
        row("미국 1")
    }

    /**
     * host is name plus ".h", matching the pings map keys; each protocol becomes an empty object
     * under its own key.
     */
    private fun srv(name: String, level: String, vararg protos: String, legacy: Boolean = false) = ServerItem(
        JSONObject().put("name", name).put("host", "$name.h").put("level", level).also { j -> protos.forEach { j.put(it, JSONObject()) } },
        legacy,
    )

    /** bestServer: busy and maintenance are skipped unless nothing else is left; normal +50, unknown level +30. */
    @Test fun bestServerRules() {
        val good = srv("good", "good"); val normal = srv("normal", "normal"); val plain = srv("plain", "")
        val busy = srv("busy", "busy"); val off = srv("off", "offline")
        val pings = mapOf("good.h" to 60, "normal.h" to 5, "plain.h" to 20, "busy.h" to 1, "off.h" to 2)
        // Lowest score wins: good 60, normal 5+50=55, plain 20+30=50, busy and off skipped, so
        // plain.
        assertEquals("plain", bestServer(listOf(good, normal, plain, busy, off), pings)?.name)
        // With normal at 15+50=65, good at 60 wins.
        assertEquals("good", bestServer(listOf(good, normal, busy), pings + ("normal.h" to 15))?.name)
        // Only busy and offline are left, so they are used: busy at 1 beats off at 2.
        assertEquals("busy", bestServer(listOf(off, busy), pings)?.name)
        assertNull(bestServer(emptyList(), pings))
    }

    /** buildPlan: auto gives [a, b, cross, c, reserve]; a chosen server only its own; a legacy pick has no reserve. */
    @Test fun autoPlanOrder() {
        val item = srv("a", "good", "vless", "hysteria2", "openvpn_xor")
        val other = srv("x", "good", "vless")
        val legacy = srv("l", "good", "openvpn", legacy = true)
        val rec = listOf("vless", "hysteria2", "openvpn_xor", "openvpn")
        // State holders as the screen passes them; the pings map is empty, so no ping figures in
        // the order.
        val tab = mutableStateOf("auto"); val server = mutableStateOf(AUTO_SERVER); val pings = mutableStateOf(emptyMap<String, Int>())
        fun plan(i: ServerItem) = buildPlan(i, listOf(item, other), listOf(item, other, legacy), rec, ctx, tab, server, pings)
            .map { it.first.getString("name") + "/" + it.second }
        // Auto order: a's first two protocols, the other server's first, a's third, then the
        // legacy server as reserve.
        assertEquals(listOf("a/vless", "a/hysteria2", "x/vless", "a/openvpn_xor", "l/openvpn"), plan(item))
        // A legacy pick goes first, followed by a's first protocol.
        assertEquals(listOf("l/openvpn", "a/vless"), plan(legacy))
        server.value = "a"
        // With server fixed to "a", only a's own protocols follow, in rec order, with no cross or
        // reserve entries.
        assertEquals(listOf("a/vless", "a/hysteria2", "a/openvpn_xor"), plan(item))
    }
}

/** After an upgrade, a manual tab that misses the first recommended protocol asks once to switch to auto. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AskAutoTest {
    /**
     * A pre-signed-in demo user with hysteria2 saved as the manual protocol.
     */
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko", "proto" to "hysteria2"), "demo")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun aManualTabMissingTheFirstRecommendedIsAskedOnce() {
        // The prompt comes after sign-in and list loading, hence 30 s.
        compose.waitText("자동 선택이 더 잘됩니다", 30_000)
        compose.onNodeWithText("자동으로 변경").performClick()
        compose.waitUntil(15_000) { !compose.has("자동 선택이 더 잘됩니다") }
        val p = prefs(compose.activity)
        // Accepting saves "auto" and records a version in auto_prompt_ver, which is what keeps the
        // prompt from coming back.
        assertEquals("auto" to "0.3.94", p.getString("proto", null) to p.getString("auto_prompt_ver", null))
    }
}
