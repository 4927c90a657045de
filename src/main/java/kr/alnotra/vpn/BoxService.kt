/*
 * Runs the libbox engine inside an Android VPN service and acts as the engine's platform layer.
 * onStartCommand puts the service in the foreground, then on a worker thread sets up libbox once
 * per process, deletes old cache databases, starts a command server and loads the config with
 * per-app include and exclude lists. The engine calls back into the PlatformInterface methods here
 * to build the tunnel (openTun), follow the default network and list interfaces. Once the engine
 * is up, a status client copies traffic totals into Usage. stopBox tears all of this down, and the
 * stopGen and statsGen counters let a start or a status callback still in flight notice that it
 * has been superseded.
 */
package kr.alnotra.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface

/**
 * The same instance is passed to newCommandServer both as the platform interface and as the
 * command-server handler.
 */
class BoxService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * Replaced on each start and set to null by stopBox.
     */
    private var server: CommandServer? = null
    /**
     * Owns the descriptor returned by the last openTun.
     */
    private var tun: ParcelFileDescriptor? = null
    private var stats: CommandClient? = null
    /**
     * Kept so closeDefaultInterfaceMonitor can unregister the callback that
     * startDefaultInterfaceMonitor registered.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    // Bumped by every stop, so a start that was still running sees that it was stopped.
    @Volatile private var stopGen = 0

    /**
     * Any intent other than ACTION_STOP that carries EXTRA_CONFIG starts the engine, and an intent
     * without a config returns before anything starts. Every path returns START_NOT_STICKY, so the
     * system does not restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        L.init(this)
        if (intent?.action == ACTION_STOP) {
            stopBox()
            return START_NOT_STICKY
        }
        val config = intent?.getStringExtra(EXTRA_CONFIG) ?: return START_NOT_STICKY
        // The notification goes up before the worker thread starts, so the service is already in
        // the foreground while the engine loads.
        foreground(intent.getStringExtra(EXTRA_LABEL) ?: L.t("연결 중"))
        // Example: this start reads 0, a stop arrives during startOrReloadService and raises
        // stopGen to 1, and the check after loading sees 0 != 1 and stops.
        val gen = stopGen
        Thread {
            try {
                // setupDone lives in the companion object, so Libbox.setup runs once per process
                // even when the service is created again.
                if (!setupDone) {
                    val setup = SetupOptions()
                    setup.basePath = filesDir.path
                    setup.workingPath = filesDir.path
                    setup.tempPath = cacheDir.path
                    setup.fixAndroidStack = true
                    setup.appVersion = Api.APP_VERSION
                    Libbox.setup(setup)
                    setupDone = true
                }
                // Closes a server left by an earlier start before a new one is created.
                server?.close()
                // 이전 연결의 캐시 DB(cache.db, cache-N.db)는 매 연결마다 지웁니다.
                filesDir.listFiles { f ->
                    f.name == "cache.db" || f.name.matches(Regex("cache-\\d+\\.db"))
                }?.forEach { try { it.delete() } catch (_: Exception) {} }
                val srv = Libbox.newCommandServer(this@BoxService, this@BoxService)
                srv.start()
                // Stored at once, so stopBox closes it also when the start below fails.
                server = srv
                // 라우팅 프로필대로 VPN 터널에 넣을/뺄 앱 적용
                val (inc, exc) = Split.forEngine(this@BoxService)
                val override = OverrideOptions().apply {
                    if (inc.isNotEmpty()) includePackage = Strings(inc)
                    if (exc.isNotEmpty()) excludePackage = Strings(exc)
                }
                // Any failure while loading the config throws and lands in the catch below.
                srv.startOrReloadService(config, override)
                // A stop that came while the engine was starting found it not yet up: stop it now.
                if (gen != stopGen) return@Thread stopBox()
                // Statistics begin only after the engine has loaded successfully.
                startStats()
                VpnState.set(VpnState.Status.CONNECTED_ENGINE)
            } catch (e: Exception) {
                Log.w(Connector.TAG, "engine: ${e.message}")
                val msg = e.message.orEmpty()
                // 내부 오류 문구 대신 사용자가 이해할 수 있게 번역
                val friendly = when {
                    msg.contains("initialize") || msg.contains("unsupported") ->
                        L.t("연결 설정 오류입니다. 앱을 최신 버전으로 업데이트해 주세요")
                    msg.contains("VPN") -> msg  // VPN 관련 메시지는 그대로
                    else -> L.t("연결 엔진 오류입니다. 다시 시도해 주세요")
                }
                // fail is called before stopBox, so stopBox sees FAILED and leaves it in place. A
                // failure that follows a stop is not reported.
                if (gen == stopGen) VpnState.fail(friendly)
                stopBox()
            }
        }.start()
        return START_NOT_STICKY
    }

    // 상태 클라이언트 세대 번호: 현재 세대의 콜백만 사용량을 기록합니다.
    @Volatile
    internal var statsGen: Int = 0

    /**
     * Replaces any earlier status client, starts a new generation and resets the totals, then
     * connects a client that receives status every second. statusInterval is in nanoseconds.
     */
    private fun startStats() {
        try { stats?.disconnect() } catch (_: Exception) {}
        // 이전 클라이언트의 콜백은 세대가 달라 무시됩니다.
        statsGen += 1
        val gen = statsGen
        Usage.boxTotals = 0L to 0L  // 새 엔진 수명: 카운터는 0부터
        val handler = object : CommandClientHandler {
            override fun connected() {}
            override fun disconnected(message: String) {}
            override fun setDefaultLogLevel(level: Int) {}
            override fun clearLogs() {}
            override fun writeLogs(logs: LogIterator) {}
            override fun writeStatus(m: StatusMessage) {
                // Each handler captured its own gen when it was created, so callbacks from a
                // disconnected client are dropped.
                if (gen != statsGen) return  // stale 콜백(이전 클라이언트) 차단
                if (m.trafficAvailable) {
                    // Example: stored totals (500, 200) and a report of (400, 250) give (500,
                    // 250).
                    val (prevD, prevU) = Usage.boxTotals
                    // 단조 유지: 이전 값보다 작아지지 않게 기록
                    Usage.boxTotals = maxOf(prevD, m.downlinkTotal) to
                        maxOf(prevU, m.uplinkTotal)
                }
            }
            override fun writeGroups(groups: OutboundGroupIterator) {}
            override fun initializeClashMode(modes: StringIterator, current: String) {}
            override fun updateClashMode(mode: String) {}
            override fun writeConnectionEvents(events: ConnectionEvents) {}
            override fun writeOutbounds(outbounds: OutboundGroupItemIterator) {}
        }
        val client = Libbox.newCommandClient(
            handler,
            CommandClientOptions().apply {
                addCommand(1)
                statusInterval = 1_000_000_000L // 1s
            }
        )
        // A failed connect is only logged. The client is still stored, so stopBox disconnects it.
        try { client.connect() } catch (e: Exception) { Log.w(Connector.TAG, "stats: $e") }
        stats = client
    }

    /**
     * Called from the engine, onRevoke, onDestroy, ACTION_STOP and the worker thread, possibly
     * more than once. Every step tolerates null and swallows exceptions, so a repeated call is
     * harmless. Both generations are raised first so that in-flight starts and status callbacks
     * count as stale.
     */
    private fun stopBox() {
        statsGen += 1  // 현재 클라이언트 콜백 전부 stale 처리
        stopGen += 1
        try { stats?.disconnect() } catch (_: Exception) {}
        stats = null
        // closeService stops the running service before close shuts the server itself.
        try { server?.closeService() } catch (_: Exception) {}
        try { server?.close() } catch (_: Exception) {}
        server = null
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // 실패 상태는 UI 가 읽도록 유지. 그 외에는 IDLE 로.
        if (VpnState.status.value != VpnState.Status.FAILED) VpnState.set(VpnState.Status.IDLE)
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN app
     * takes over.
     */
    override fun onRevoke() = stopBox()
    override fun onDestroy() {
        stopBox()
        super.onDestroy()
    }

    /**
     * Creates the low-importance channel on Android O and later. Tapping the notification opens
     * MainActivity. Because the notification id is always 1, a later call replaces the existing
     * notification.
     */
    private fun foreground(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, L.t("VPN 연결"), NotificationManager.IMPORTANCE_LOW))
        }
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(L.t("누리 VPN"))
            .setContentText(text)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
        // Android 14+ 에서는 포그라운드 서비스 타입을 함께 지정합니다.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(1, n)
        }
    }

    // --- PlatformInterface ---
    override fun serviceStop() = stopBox()
    /**
     * Reload requests from the engine are ignored, system proxy support reports a default status,
     * and the native-crash trigger does nothing.
     */
    override fun serviceReload() {}
    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
    override fun setSystemProxyEnabled(enabled: Boolean) {}
    override fun triggerNativeCrash() {}
    override fun includeAllNetworks(): Boolean = false

    /**
     * prepare returns a non-null intent while the user has not granted VPN consent, so the tunnel
     * is refused. Addresses, MTU, DNS, routes and per-app lists come from the engine's TunOptions.
     */
    override fun openTun(options: TunOptions): Int {
        if (prepare(this@BoxService) != null) {
            throw Exception(L.t("VPN 권한이 없습니다"))
        }
        val b = Builder()
            .setSession(L.t("누리 VPN"))
            .setMtu(options.mtu)
        options.inet4Address.forEach { b.addAddress(it.address(), it.prefix()) }
        options.inet6Address.forEach { b.addAddress(it.address(), it.prefix()) }
        if (options.autoRoute) {
            val dns = options.dnsServerAddress
            while (dns.hasNext()) b.addDnsServer(dns.next())
            var v4 = false
            options.inet4RouteAddress.forEach { b.addRoute(it.address(), it.prefix()); v4 = true }
            var v6 = false
            options.inet6RouteAddress.forEach { b.addRoute(it.address(), it.prefix()); v6 = true }
            if (!v4) b.addRoute("0.0.0.0", 0)
            if (!v6) b.addRoute("::", 0)
            // excludeRoute 는 API 33 이상에서만 사용합니다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                options.inet4RouteExcludeAddress.forEach {
                    // getByName on a literal IP address parses it without a DNS lookup.
                    b.excludeRoute(IpPrefix(java.net.InetAddress.getByName(it.address()), it.prefix()))
                }
                options.inet6RouteExcludeAddress.forEach {
                    b.excludeRoute(IpPrefix(java.net.InetAddress.getByName(it.address()), it.prefix()))
                }
            }
        }
        val include = options.includePackage
        while (include.hasNext()) {
            // A package name that is not installed makes the Builder throw. The exception is
            // swallowed so the remaining packages still apply.
            try { b.addAllowedApplication(include.next()) } catch (_: Exception) {}
        }
        val exclude = options.excludePackage
        while (exclude.hasNext()) {
            try { b.addDisallowedApplication(exclude.next()) } catch (_: Exception) {}
        }
        // From Android Q, a VPN network counts as metered unless told otherwise, so this marks it
        // as unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)
        // establish returns null when the app is not prepared or its permission has been revoked.
        val pfd = b.establish()
            ?: throw Exception(L.t("VPN 을 만들지 못했습니다"))
        // tun keeps ownership of the descriptor so stopBox can close it. The engine only gets the
        // raw fd number. A tunnel from an earlier start is replaced, so its descriptor is closed.
        try { tun?.close() } catch (_: Exception) {}
        tun = pfd
        return pfd.fd
    }

    /**
     * Consumes the iterator, so each route list in TunOptions can be walked only once.
     */
    private inline fun RoutePrefixIterator.forEach(f: (RoutePrefix) -> Unit) {
        while (hasNext()) f(next())
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // Keeps the engine's own outbound socket out of the tunnel so its traffic does not loop
        // back through the VPN.
        protect(fd)
    }

    /**
     * Reports the default non-VPN network to the engine as an interface name, an index, an
     * expensive flag and a constant false. The index is -1 when no matching NetworkInterface is
     * found by name or by address.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = getSystemService(ConnectivityManager::class.java)
        // 현재 활성 네트워크의 실제 NetworkInterface(이름+인덱스)를 찾습니다.
        fun update(network: Network) {
            val prop = cm.getLinkProperties(network) ?: return
            var name = prop.interfaceName ?: return
            var ni: NetworkInterface? = null
            try { ni = NetworkInterface.getByName(name) } catch (_: Exception) {}
            if (ni == null) {
                // 이름으로 못 찾으면 주소로 매칭해 폴백
                val addrs = prop.linkAddresses.map { it.address }
                ni = NetworkInterface.getNetworkInterfaces()?.toList()
                    ?.firstOrNull { it.inetAddresses.toList().any { a -> addrs.contains(a) } }
                if (ni != null) name = ni.name
            }
            val idx = ni?.index ?: -1
            // 종량제(NOT_METERED 가 아닌) 네트워크면 expensive
            val nc = cm.getNetworkCapabilities(network)
            // Unknown capabilities (nc == null) count as not expensive. Example: a mobile network
            // without NOT_METERED gives true.
            val expensive = nc != null && !nc.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED
            )
            Log.i(Connector.TAG, "default interface $name ($idx)")
            listener.updateDefaultInterface(name, idx, expensive, false)
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = update(network)
            // An empty name with index -1 tells the engine that no default interface is available.
            override fun onLost(network: Network) {
                listener.updateDefaultInterface("", -1, false, false)
            }
        }
        // 인터넷이 되는 비-VPN 네트워크로 먼저 1회 업데이트
        cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.let { nc ->
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }?.let { cb.onAvailable(it) }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // VPN 네트워크는 감시 대상에서 제외
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // From Android P, requestNetwork makes the callback follow the one network the system
        // picks for the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.requestNetwork(req, cb)
        } else {
            cm.registerNetworkCallback(req, cb)
        }
        netCallback = cb
    }

    /**
     * Unregisters whatever callback was stored. The listener argument is not used.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        netCallback?.let { cb -> getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
        netCallback = null
    }

    /**
     * Takes a snapshot of the interfaces at call time and converts every entry before the iterator
     * is returned.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        // getNetworkInterfaces() 가 null 이면 빈 목록을 넘깁니다.
        val all = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        return object : NetworkInterfaceIterator {
            private val items = all.map { ni ->
                io.nekohasekai.libbox.NetworkInterface().apply {
                    name = ni.name
                    index = ni.index
                    // Falls back to 1500 when reading the MTU throws.
                    mtu = try { ni.mtu } catch (_: Exception) { 1500 }
                    addresses = Strings(ni.interfaceAddresses.map {
                        "${it.address.hostAddress?.substringBefore('%')}/${it.networkPrefixLength}"
                    })
                    // The bits are OR-ed together. Example: an interface that is up, not loopback
                    // and supports multicast gives 1 or 32 = 33, and an up loopback gives 8 or 1 =
                    // 9.
                    flags = when {
                        ni.isLoopback -> 8    // FLAG_LOOPBACK
                        else -> 0
                    } or (if (ni.isUp) 1 else 0) or // FLAG_UP
                        (if (ni.isPointToPoint) 16 else 0) or
                        (if (ni.supportsMulticast()) 32 else 0)
                }
            }.iterator()
            override fun hasNext() = items.hasNext()
            override fun next() = items.next()
        }
    }

    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner {
        // Owner lookup is unavailable here, so the engine gets an exception for every request.
        throw Exception("not supported")
    }

    override fun underNetworkExtension() = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    /**
     * True means socket protection goes through autoDetectInterfaceControl above. Most of the
     * other hooks nearby return empty values, do nothing or throw "not supported".
     */
    override fun usePlatformAutoDetectInterfaceControl() = true
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun usePlatformBridge(): Boolean = false
    override fun createBridge(options: BridgeOptions): BridgeSession { throw Exception("not supported") }
    override fun registerMyInterface(name: String) {}
    override fun usePlatformShell(): Boolean = false
    override fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession { throw Exception("not supported") }
    override fun checkPlatformShell(): Nothing { throw Exception("not supported") }
    override fun lookupUser(username: String): PlatformUser { throw Exception("not supported") }
    override fun lookupSFTPServer(): String { throw Exception("not supported") }
    override fun tailscaleHostname(): String = ""
    override fun readSystemSSHHostKey(): String { throw Exception("not supported") }
    override fun connectSSHAgent(): Int { throw Exception("not supported") }
    override fun useProcFS(): Boolean = false
    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
    override fun cancelNotification(identifier: String, typeID: Int) {}
    override fun writeDebugMessage(message: String) {}

    // 문자열 목록을 libbox StringIterator 로 감싸는 어댑터
    class Strings(private val items: List<String>) : StringIterator {
        /**
         * A single forward cursor: next past the end throws IndexOutOfBoundsException, and len
         * always returns the full size regardless of position.
         */
        private var i = 0
        override fun hasNext() = i < items.size
        override fun next() = items[i++]
        override fun len() = items.size
    }

    /**
     * Intent actions and extras shared with callers. onStartCommand never checks ACTION_START; it
     * only tests for ACTION_STOP.
     */
    companion object {
        const val ACTION_START = "kr.alnotra.vpn.START"
        const val ACTION_STOP = "kr.alnotra.vpn.STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_LABEL = "label"
        private const val CHANNEL = "vpn"
        /**
         * Process-wide and unsynchronized; only the worker thread in onStartCommand reads or
         * writes it.
         */
        private var setupDone = false
    }
}
