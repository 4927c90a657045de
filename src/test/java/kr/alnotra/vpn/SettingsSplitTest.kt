package kr.alnotra.vpn

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/** Settings (language, problem report) and split tunnelling, from the settings icon to what the engine gets. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SettingsSplitTest.Tun::class])
class SettingsSplitTest {
    /** The host's VPN builder, as far as Robolectric can't run it (no package service, no Android-only address
     *  parsing): it keeps the apps left out, and establish() publishes them and gives a pipe's end. */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder
        private val out = mutableListOf<String>()
        @Implementation fun addDisallowedApplication(pkg: String) = real.also { out += pkg }
        @Implementation fun addAddress(address: String, prefix: Int) = real
        @Implementation fun addRoute(address: String, prefix: Int) = real
        @Implementation fun addDnsServer(address: String) = real
        @Implementation fun establish(): ParcelFileDescriptor? {
            excluded = out.toList()
            return ParcelFileDescriptor.createPipe()[0]
        }
        companion object { @Volatile var excluded: List<String>? = null }
    }

    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"), "demo")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openSettings() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("설정").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("설정").performClick()
    }

    @Test fun englishAndAProblemReportWithAddressesMasked() {
        File(app.getExternalFilesDir(null) ?: app.filesDir, "box.log").writeText("dial tcp 203.0.113.7:443 (hk1.example.com): timeout\n")
        openSettings()
        compose.onNodeWithText("English").performClick()
        compose.waitText("Language")
        assertTrue(compose.has("Settings") && compose.has("Split tunneling") && compose.has("My devices"))
        assertFalse(compose.has("언어") || compose.has("분할 터널링"))
        compose.onNodeWithText("Report a problem").performScrollTo().performClick()
        compose.onNodeWithText("Send").performClick()
        compose.waitText("Sent. Thank you")
        val text = standIn.api.diags.single().getString("text")
        assertTrue(text, "dial tcp [주소]:443 ([주소]): timeout" in text)
        assertFalse("203.0.113.7" in text || "hk1.example.com" in text)
        compose.onAllNodesWithText("Close").onLast().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("Hong Kong 1")
    }

    private fun launcher(pkg: String, label: String) {
        val ai = ApplicationInfo().apply { packageName = pkg }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { nonLocalizedLabel = label; activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } })
    }

    private var box: ServiceController<BoxService>? = null
    private val configs = mutableListOf<String>()

    /** Android's side of startService, as in ConnectTest, keeping the configs handed to BoxService. */
    private fun services() {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: return
            i.getStringExtra(BoxService.EXTRA_CONFIG)?.let { configs += it }
            val b = box ?: Robolectric.buildService(BoxService::class.java, i).create().also { box = it }
            b.withIntent(i).startCommand(0, configs.size + 100)
            if (shadowOf(b.get()).isStoppedBySelf) { b.destroy(); box = null }
        }
    }

    /** The power button: the nearest clickable above the status line, on the same screen. */
    private fun tapPower() {
        val status = listOf("눌러서 연결", "연결 중…").firstNotNullOf { compose.onAllNodesWithText(it).fetchSemanticsNodes().firstOrNull() }
        val s = status.boundsInRoot
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val power = nodes.filter { val r = it.boundsInRoot
            it.root === status.root && r.bottom <= s.top && r.left < s.center.x && r.right > s.center.x }.maxBy { it.boundsInRoot.bottom }
        compose.onAllNodes(hasClickAction())[nodes.indexOf(power)].performClick()
    }

    @Test fun chosenAppsAndChinaSitesReachTheEngine() {
        launcher("com.tencent.mm", "WeChat"); launcher("com.example.bank", "Bank"); launcher("com.example.notes", "Notes")
        openSettings()
        compose.onNodeWithText("분할 터널링").performClick()
        compose.onNodeWithText("고른 앱만 VPN 밖으로 (예: 중국 앱)").performClick()
        compose.waitUntil(15_000) { !compose.has("앱 목록을 읽는 중…") }
        for (label in listOf("WeChat", "Bank")) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performClick()
        }
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.onNodeWithContentDescription("뒤로").performClick()
        compose.waitText("분할 터널링 켜짐")

        ShadowVpnService.setPrepareResult(null)
        tapPower()
        compose.waitUntil(30_000) { services(); Tun.excluded != null }
        tapPower()
        compose.onNodeWithText("끊기").performClick()
        compose.waitUntil(15_000) { services(); compose.has("눌러서 연결") && box == null }
        assertEquals(setOf("com.tencent.mm", "com.example.bank"), Tun.excluded?.toSet())
        fun JSONArray.all() = (0 until length()).map { get(it) }
        val rules = JSONObject(configs.first()).getJSONObject("route").getJSONArray("rules").all().map { it as JSONObject }
        val domains = rules.single { it.has("domain_suffix") }
        val ips = rules.single { it.has("ip_cidr") }
        assertEquals("direct", domains.getString("outbound")); assertEquals("direct", ips.getString("outbound"))
        assertTrue(domains.getJSONArray("domain_suffix").all().containsAll(listOf("qq.com", "alipay.com", "cn.localhost")))
        assertEquals(File("src/main/assets/cn-ipv4.txt").readLines() + "127.1.0.0/16", ips.getJSONArray("ip_cidr").all())
    }
}
