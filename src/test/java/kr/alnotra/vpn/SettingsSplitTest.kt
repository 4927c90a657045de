/*
 * Follows settings and split tunnelling from the screen down to what the engine receives, using
 * compose, standIn and helpers inherited from Connecting. The first test switches the language,
 * sends a problem report and checks on the server that addresses in the log were masked. The
 * second registers launcher apps with the package manager shadow, picks two to bypass the tunnel,
 * and turns on the first toggle. It then connects once and reads Connecting.Tun.excluded and the
 * first config handed over.
 */
package kr.alnotra.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Settings (language, problem report) and split tunnelling, from the settings icon to what the engine gets. */
class SettingsSplitTest : Connecting() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The settings icon appears only once the main screen is up, so wait for it first.
     */
    private fun openSettings() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("설정").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("설정").performClick()
    }

    @Test fun englishAndAProblemReportWithAddressesMasked() {
        // Writes the log the report reads, to external files or, failing that, filesDir, with one
        // IP and one host name in it.
        File(app.getExternalFilesDir(null) ?: app.filesDir, "box.log").writeText("dial tcp 203.0.113.7:443 (hk1.example.com): timeout\n")
        openSettings()
        compose.onNodeWithText("English").performClick()
        compose.waitText("Language")
        assertTrue(compose.has("Settings") && compose.has("Split tunneling") && compose.has("My devices"))
        // All labels switched, not just some.
        assertFalse(compose.has("언어") || compose.has("분할 터널링"))
        compose.onNodeWithText("Report a problem").performScrollTo().performClick()
        compose.onNodeWithText("Send").performClick()
        compose.waitText("Sent. Thank you")
        // single() also proves exactly one report reached the server.
        val text = standIn.api.diags.single().getString("text")
        // Both the IP and the host become "[주소]" while the port and the rest of the line stay.
        assertTrue(text, "dial tcp [주소]:443 ([주소]): timeout" in text)
        assertFalse("203.0.113.7" in text || "hk1.example.com" in text)
        // More than one node reads "Close"; the last one is clicked.
        compose.onAllNodesWithText("Close").onLast().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("Hong Kong 1")
    }

    /**
     * Registers a launcher activity for pkg, so the app picker lists it under label.
     */
    private fun launcher(pkg: String, label: String) {
        val ai = ApplicationInfo().apply { packageName = pkg }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
    }

    @Test fun chosenAppsAndChinaSitesReachTheEngine() {
        // Three apps; only the first two are picked below, so the third must stay inside the
        // tunnel.
        launcher("com.tencent.mm", "WeChat"); launcher("com.example.bank", "Bank"); launcher("com.example.notes", "Notes")
        openSettings()
        compose.onNodeWithText("분할 터널링").performClick()
        compose.onNodeWithText("고른 앱만 VPN 밖으로 (예: 중국 앱)").performClick()
        // The app list loads in the background; rows exist only after this text goes away.
        compose.waitUntil(15_000) { !compose.has("앱 목록을 읽는 중…") }
        for (label in listOf("WeChat", "Bank")) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performClick()
        }
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        // The first toggle on the screen; the config checks below show China sites turned on by
        // it.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.onNodeWithContentDescription("뒤로").performClick()
        // Two backs: the split screen to settings, then settings to the main screen.
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.waitText("분할 터널링 켜짐")

        // prepare returns null, so no consent activity interrupts the connect.
        ShadowVpnService.setPrepareResult(null)
        tapPower()
        until { Connecting.Tun.excluded != null }
        tapPower()
        compose.onNodeWithText("끊기").performClick()
        // Disconnect is confirmed with "끊기"; the loop ends once the idle label shows and box is
        // null.
        until { compose.has("눌러서 연결") && box == null }
        // The picked apps are excluded and the third is not.
        assertEquals(setOf("com.tencent.mm", "com.example.bank"), Connecting.Tun.excluded?.toSet())
        fun JSONArray.all() = (0 until length()).map { get(it) }
        val rules = JSONObject(configs.first()).getJSONObject("route").getJSONArray("rules").all().map { it as JSONObject }
        // single also fails if either kind of rule is repeated.
        val domains = rules.single { it.has("domain_suffix") }
        val ips = rules.single { it.has("ip_cidr") }
        assertEquals("direct", domains.getString("outbound")); assertEquals("direct", ips.getString("outbound"))
        assertTrue(domains.getJSONArray("domain_suffix").all().containsAll(listOf("qq.com", "alipay.com", "cn.localhost")))
        // The bundled list in file order, with the config's extra block appended last; the path is
        // relative to the module directory the tests run in.
        assertEquals(File("src/main/assets/cn-ipv4.txt").readLines() + "127.1.0.0/16", ips.getJSONArray("ip_cidr").all())
    }
}
