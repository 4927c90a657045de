package kr.alnotra.vpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertFalse
import org.junit.Before
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

/** Connecting from the power button, signed in, with the engine and API stand-ins; Robolectric plays Android
 *  (a tall screen shows every server row; with Conscrypt off the JDK's TLS reaches the stand-in's probe URL).
 *  One class per case: each starts in a fresh process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Connecting.Tun::class], qualifiers = "w400dp-h1400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class Connecting(user: String = "demo") {
    /** The host's VPN builder: establish() gives a pipe's end and brings up a VPN network, or null when refused.
     *  Text addresses go through the InetAddress forms (Android's InetAddress.parseNumericAddress is not on the JVM);
     *  apps left out are kept (Robolectric has no package service for them) and published by establish(). */
    @Implements(VpnService.Builder::class)
    class Tun {
        @RealObject lateinit var real: VpnService.Builder
        private val out = mutableListOf<String>()
        @Implementation fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { out += pkg }
        @Implementation fun addAddress(a: String, n: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(a), n)
        @Implementation fun addRoute(a: String, n: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(a), n)
        @Implementation fun addDnsServer(a: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(a))
        @Implementation fun establish(): ParcelFileDescriptor? {
            hold?.let { waiting = true; it.await() }
            if (refuse) return null
            excluded = out.toList()
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            cm().run { addNetwork(vpn, info()); setNetworkCapabilities(vpn, caps) }
            return ParcelFileDescriptor.createPipe()[0].also { made += it }
        }
        companion object {
            @Volatile var refuse = false
            /** When set, establish() waits for it; waiting tells that it does. */
            @Volatile var hold: CountDownLatch? = null
            @Volatile var waiting = false
            val made = CopyOnWriteArrayList<ParcelFileDescriptor>()
            @Volatile var excluded: List<String>? = null
            val vpn = ShadowNetwork.newInstance(77)
            fun real(): ConnectivityManager = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)
            fun cm() = shadowOf(real())
            fun info() = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
        }
    }

    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"), user)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    var box: ServiceController<BoxService>? = null
    private var startId = 0
    /** The configs handed to BoxService, in order. */
    val configs = mutableListOf<String>()

    /** Android's side of startService: each recorded intent goes to BoxService (created when not running). */
    fun services() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val i: Intent = app.nextStartedService ?: return
            i.getStringExtra(BoxService.EXTRA_CONFIG)?.let { configs += it }
            val b = box ?: Robolectric.buildService(BoxService::class.java, i).create().also { box = it }
            b.withIntent(i).startCommand(0, ++startId)
            if (i.action == BoxService.ACTION_STOP) Tun.cm().removeNetwork(Tun.vpn)
            if (shadowOf(b.get()).isStoppedBySelf) { b.destroy(); box = null }
        }
    }

    fun until(ms: Long = 30_000, f: () -> Boolean) = compose.waitUntil(ms) { services(); f() }

    /** Taps the power button: the nearest clickable right above the status line. */
    fun tapPower() {
        val node = listOf("눌러서 연결", "연결 중…", "연결됨", "연결 실패").firstNotNullOf { t ->
            compose.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull() }
        val status = node.boundsInRoot
        val power = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
            it.root === node.root && it.boundsInRoot.let { r -> r.bottom <= status.top && r.left < status.center.x && r.right > status.center.x }
        }.maxBy { it.boundsInRoot.bottom }
        compose.onNode(SemanticsMatcher("power button") { it.id == power.id }).performClick()
    }

    /** Closes the update offer and the important notice as a user would, then taps the server's row. */
    fun pick(title: String) {
        until { Updater.showDialog.value && compose.has("닫기") }
        compose.onNode(hasText("닫기") and hasClickAction()).performClick()
        until { Notices.popup.value != null && compose.has("확인") }
        compose.onNode(hasText("확인") and hasClickAction()).performClick()
        until { compose.has("쾌적") && compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasText(title) and hasClickAction()).performClick()
    }
}

class ConnectTest : Connecting() {
    @Test fun connectsAndDisconnectsFromThePowerButton() {
        pick("홍콩 1")
        tapPower()
        // First time: Android asks for VPN consent; the user allows it and the attempt replays.
        val ask = shadowOf(compose.activity).nextStartedActivityForResult
        assertTrue("consent asked", ask != null)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        until { compose.has("연결됨") && standIn.api.open("demo").isNotEmpty() }
        assertTrue(compose.has("홍콩 1 · " + Profiles.protoName(VpnState.sessionProto)))
        val s = standIn.api.open("demo").single()
        assertEquals("hk1", s.server)
        assertTrue(standIn.api.reports.any { it.getString("event") == "connect" && it.getString("server") == "hk1" })

        tapPower()
        until { compose.has("연결을 끊을까요?") }
        compose.onNode(hasText("끊기") and hasClickAction()).performClick()
        until { compose.has("눌러서 연결") && standIn.api.open("demo").isEmpty() }
        val d = standIn.api.reports.last { it.getString("event") == "disconnect" }
        assertEquals(s.id, d.getLong("session"))
        assertTrue(d.has("rx") && d.has("tx"))
        assertTrue(Connecting.Tun.real().allNetworks.none { it == Connecting.Tun.vpn })
    }
}

/** Android refuses every tunnel (establish() gives null), so each protocol of the chosen server fails. */
class ConnectFailTest : Connecting() {
    @Test fun aServerWhoseEveryProtocolFailsEndsInFailure() {
        Connecting.Tun.refuse = true
        ShadowVpnService.setPrepareResult(null)
        pick("미국 1")
        tapPower()
        until { compose.has("VPN 을 만들지 못했습니다 · 다른 서버를 골라 보세요") && standIn.api.reports.count { it.getString("event") == "fail" } == 2 }
        assertTrue(compose.has("연결 실패"))
        assertEquals(listOf("vless", "hysteria2"),
            standIn.api.reports.filter { it.getString("event") == "fail" }.map { it.getString("proto") })
        assertTrue(standIn.api.open("demo").isEmpty())
    }
}

/** Every try fails while another device holds solo's one seat: the server's reason is the final message. */
class ConnectBlockedTest : Connecting("solo") {
    @Test fun theServersBlockReasonWins() {
        Api.report(standIn.token("solo", "solo1234"), "connect", "jp1", "vless")
        Connecting.Tun.refuse = true
        ShadowVpnService.setPrepareResult(null)
        pick("미국 1")
        tapPower()
        until { VpnState.status.value == VpnState.Status.FAILED && "1대 요금제" in VpnState.error.value }
        assertEquals("다른 기기에서 접속 중입니다 (1대 요금제)\n\n설정 → 내 접속 기기에서 확인 후 끊고 다시 연결해 주세요.",
            VpnState.error.value)
    }
}

/** A suspended account: the power button opens the locked dialog, and nothing is started. */
class LockedTest : Connecting("paused") {
    @Test fun aLockedAccountGetsTheLockedDialog() {
        pick("홍콩 1")
        tapPower()
        until { compose.onAllNodesWithText("사용이 정지된 계정입니다").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("고객센터로 문의해 주세요.").fetchSemanticsNodes().isNotEmpty())
        compose.onNode(hasText("확인") and hasClickAction()).performClick()
        until { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        assertEquals(VpnState.Status.IDLE, VpnState.status.value)
        assertTrue(shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedService() == null)
    }
}

/** Another device of demo ends this connection from its device list; the /kicked check 6 s after connecting
 *  catches it, so the watch loop ends it at its first tick (the 30 s check would take a tick more). */
class KickedTest : Connecting() {
    @Test fun anotherDeviceKicksThisConnection() {
        ShadowVpnService.setPrepareResult(null)
        pick("홍콩 1")
        tapPower()
        until { compose.has("연결됨") && standIn.api.open("demo").isNotEmpty() }
        val other = standIn.token("demo", "demo1234")
        val mine = Api.sessions(other, "").getJSONArray("sessions").getJSONObject(0)
        assertEquals("hk1", mine.getString("server"))
        Api.kick(other, mine.getString("id"))
        until(25_000) { VpnState.status.value == VpnState.Status.FAILED }
        val by = standIn.api.kicks.single().by
        assertEquals("다른 기기($by)에서 이 접속을 끊었습니다", VpnState.error.value)
        assertTrue(compose.has("연결 실패"))
        assertEquals("kick", standIn.api.sessions.single().closed)
        assertTrue(Connecting.Tun.real().allNetworks.none { it == Connecting.Tun.vpn })
    }
}

/** Two more devices of demo connect, so the third is refused: /kicked's notice brings up the devNote dialog here. */
class DevNoteTest : Connecting() {
    @Test fun aRefusedDeviceShowsTheNoteAndItCanBeSnoozed() {
        ShadowVpnService.setPrepareResult(null)
        pick("홍콩 1")
        tapPower()
        until { compose.has("연결됨") && standIn.api.open("demo").isNotEmpty() }
        Api.report(standIn.token("demo", "demo1234"), "connect", "jp1", "vless")
        Api.report(standIn.token("demo", "demo1234"), "connect", "sg1", "vless")
        until(120_000) { compose.has("다른 기기가 막혔습니다") }
        assertTrue(compose.has("동시접속 대수(2대)"))
        compose.onNode(hasText("1시간 동안 보지 않기") and hasClickAction()).performClick()
        until { !compose.has("다른 기기가 막혔습니다") }
        assertTrue(VpnState.noteSnooze > System.currentTimeMillis() + 3_000_000)
        assertEquals(VpnState.Status.CONNECTED, VpnState.status.value)
    }
}

/** BoxService alone with the engine stand-in: what a failed start, a stop during the start and a second start leave. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Connecting.Tun::class])
class BoxServiceTest {
    private val server = vlessServer()
    private val box = Robolectric.buildService(BoxService::class.java).create().get()
    private fun start(config: String) = box.onStartCommand(Intent().putExtra(BoxService.EXTRA_CONFIG, config), 0, 1)
    private fun engineRunning() = CommandServer::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) != null
    private fun closed(p: ParcelFileDescriptor) = !p.fileDescriptor.valid()
    private fun wait(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!f() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Before fun reset() {
        ShadowVpnService.setPrepareResult(null)
        VpnState.set(VpnState.Status.IDLE)
        Connecting.Tun.made.clear()
        Connecting.Tun.hold = null
    }

    @Test fun aStartThatFailsLeavesNoEngine() {
        start("{}")
        wait { VpnState.status.value == VpnState.Status.FAILED }
        assertEquals(VpnState.Status.FAILED, VpnState.status.value)
        assertFalse(engineRunning())
    }

    @Test fun aStopWhileTheEngineStartsStopsIt() {
        val hold = CountDownLatch(1).also { Connecting.Tun.hold = it }
        start(Profiles.build(server, "vless"))
        wait { Connecting.Tun.waiting }
        val stop = Thread { box.onStartCommand(Intent(BoxService.ACTION_STOP), 0, 2) }.apply { start() }
        wait { stop.state == Thread.State.BLOCKED || stop.state == Thread.State.TERMINATED }
        hold.countDown()
        stop.join()
        wait { VpnState.status.value == VpnState.Status.CONNECTED_ENGINE || Connecting.Tun.made.all(::closed) }
        Thread.sleep(500)
        assertEquals(VpnState.Status.IDLE, VpnState.status.value)
        assertTrue(Connecting.Tun.made.single().let(::closed))
        assertFalse(engineRunning())
    }

    @Test fun aSecondStartClosesTheFirstTunnel() {
        start(Profiles.build(server, "vless"))
        wait { VpnState.status.value == VpnState.Status.CONNECTED_ENGINE }
        start(Profiles.build(server, "vless"))
        wait { Connecting.Tun.made.size == 2 && closed(Connecting.Tun.made[0]) }
        assertTrue(closed(Connecting.Tun.made[0]))
        assertFalse(closed(Connecting.Tun.made[1]))
    }
}

/** An OpenVPN profile becomes the engine's endpoint; verify-x509-name in its quoted and unquoted forms. */
class OpenVpnProfileTest {
    private fun tls(name: String) = Profiles.ovpnToEndpoint("remote 127.0.0.1 1194\nverify-x509-name $name", "u", "p").getJSONObject("tls")

    @Test fun theServerNameAndItsType() {
        assertEquals("vpn.localhost" to "name", tls("vpn.localhost name").let { it.getString("server_name") to it.getString("server_name_type") })
        assertEquals("C=KR, CN=vpn" to "subject", tls("\"C=KR, CN=vpn\"").let { it.getString("server_name") to it.getString("server_name_type") })
    }
}
