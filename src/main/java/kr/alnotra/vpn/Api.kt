package kr.alnotra.vpn

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** 계정 API 클라이언트 — 앱 전용.
 *  규칙: 모든 응답은 JSON·UTF-8. 성공=ok:true,
 *  실패=ok:false+error 또는 HTTP 400 이상. 인증=Authorization: Bearer (+X-App). */
object Api {
    /** Java system property alnotra.api (e.g. http://127.0.0.1:8080): when set, every call and fallback goes to that server. */
    private val LOCAL: String? get() = System.getProperty("alnotra.api")
    private val BASE get() = LOCAL?.let { "$it/api/v1" } ?: "https://api.vpn-one.example/api/v1"
    private val BASE_NEW get() = LOCAL?.let { "$it/api/v1" } ?: "https://api.vpn-two.example/api/v1"
    private const val HOST = "api.vpn-one.example"
    private const val HOST_NEW = "api.vpn-two.example"
    private var appCtx: Context? = null

    /** 토큰이 있는 요청마다 X-App으로 붙는 앱 버전. */
    val APP_VERSION = "android-0.3.94"
    val VERSION_LABEL = "Android 0.3.94"
    /** 알려진 서버 IP — 다른 경로가 모두 실패할 때의 마지막 폴백. */
    private val DEFAULT_ADDRS get() = LOCAL?.let { listOf(it.substringAfter("://")) } ?: listOf(
        "203.0.113.10:443", "203.0.113.11:443", "203.0.113.12:443", "203.0.113.13:8443"
    )
    /** 평문 DNS가 막힌 망 대비 여러 DoH. */
    private val DOH get() = if (LOCAL != null) emptyList() else listOf(
        "https://223.5.5.5/resolve", "https://1.12.12.12/resolve", "https://223.6.6.6/resolve"
    )

    /** 알려진 api 주소 — 저장값에서 읽고, config가 내려준 api_addrs로 교체. */
    @Volatile private var saved: List<String> = emptyList()

    /** 마지막으로 성공한 직결 주소. */
    @Volatile private var good: String? = null

    @Volatile var mode = "auto"
    @Volatile var split = ""

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        saved = ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE).getString("api_addrs", null)
            ?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    }

    /** 정규 경로 호출 — 네트워크 실패는 IOException. */
    private fun direct(method: String, path: String, token: String?, body: JSONObject?, base: String = BASE): Pair<Int, String> {
        val c = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Lang", L.code)
            if (token != null) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App", APP_VERSION)
            }
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { it.write(body.toString().toByteArray()) } }
        }
        val code = c.responseCode
        // errorStream may be null. An empty body then becomes "{}", so call() still parses it.
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: "{}")
    }

    /** 도메인 폴백: 신규 호스트 → 기존 호스트 순서로 시도. */
    private fun via(addr: String, method: String, path: String, token: String?, body: JSONObject?): Pair<Int, String> {
        // Any IOException on the new host name, including a certificate mismatch, retries the same
        // address under the old host name.
        return try { viaName(addr, HOST_NEW, method, path, token, body) }
        catch (_: IOException) { viaName(addr, HOST, method, path, token, body) }
    }

    /** 알려진 IP에 직결(SNI=호스트 고정, 인증서는 그 호스트로 검증) — 단발 연결(Connection: close). */
    private fun viaName(addr: String, name: String, method: String, path: String, token: String?, body: JSONObject?): Pair<Int, String> {
        val ip = addr.substringBeforeLast(':'); val port = addr.substringAfterLast(':').toInt()
        // The TCP connect is bounded at 5 s. Reads on the wrapping TLS socket then time out after
        // 15 s.
        val raw = Socket(); raw.connect(InetSocketAddress(ip, port), 5000); raw.soTimeout = 15000
        val s = (javax.net.ssl.SSLSocketFactory.getDefault() as javax.net.ssl.SSLSocketFactory)
            .createSocket(raw, name, port, true) as javax.net.ssl.SSLSocket
        val sp = s.sslParameters
        sp.serverNames = listOf(javax.net.ssl.SNIHostName(name)); s.sslParameters = sp
        return s.use {
            it.startHandshake()
            val cert = (it.session.peerCertificates.firstOrNull() as? X509Certificate)
            // Only dNSName entries (SAN type 2) are compared, lowercased.
            val sans = cert?.subjectAlternativeNames?.filter { e -> e[0] == 2 }?.map { e -> e[1].toString().lowercase() } ?: emptyList()
            // This builds the wildcard form of the name, e.g. "api.vpn-two.example" becomes
            // "*.vpn-two.example".
            val parent = "*." + name.substringAfter('.')
            // The session's peer certificate must name this host or its one-level wildcard.
            // Otherwise the request is never written.
            if (!(name in sans || parent in sans)) throw IOException(L.t("인증서가 맞지 않음"))
            val b = body?.toString()?.toByteArray() ?: ByteArray(0)
            val req = buildString {
                // HTTP/1.0 with Connection: close makes the server end the stream after the
                // response. The read below therefore gets the whole reply without chunked
                // decoding.
                append("$method /api/v1$path HTTP/1.0\r\nHost: $name\r\nAccept: application/json\r\nX-Lang: ${L.code}\r\nConnection: close\r\n")
                if (token != null) append("Authorization: Bearer $token\r\nX-App: $APP_VERSION\r\n")
                if (body != null) append("Content-Type: application/json\r\nContent-Length: ${b.size}\r\n")
                append("\r\n")
            }
            it.outputStream.write(req.toByteArray()); it.outputStream.write(b); it.outputStream.flush()
            val response = it.inputStream.readBytes().toString(Charsets.UTF_8) // HTTP/1.0 → 서버가 닫을 때까지 전량
            // "HTTP/1.0 200 OK" gives 200. A missing or malformed status line gives 0, which
            // call() treats as a failure because ok is absent.
            val status = response.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
            val sep = response.indexOf("\r\n\r\n")
            // With no header/body separator, the body becomes "{}".
            status to (if (sep >= 0) response.substring(sep + 4) else "{}")
        }
    }

    /** 공용 DoH로 호스트의 IPv4(A 레코드)를 조회 — 첫 번째로 답을 준 곳의 결과. */
    private fun doh(name: String = HOST): List<String> {
        for (url in DOH) try {
            val c = (URL("$url?name=$name&type=1").openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 4000; setRequestProperty("Accept", "application/dns-json")
            }
            // A reply without "Answer" moves on to the next resolver. Any error does the same.
            val ans = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText))
                .optJSONArray("Answer") ?: continue
            val ips = (0 until ans.length()).map { ans.getJSONObject(it) }
                .filter { it.optInt("type") == 1 }.map { it.optString("data") }
            if (ips.isNotEmpty()) return ips
        } catch (_: Exception) {}
        return emptyList()
    }

    /** 전송 — 이전 성공 주소 → 신규 도메인 → 기존 도메인 → DoH·저장·내장 IP 직결 순으로 시도. */
    private fun send(method: String, path: String, token: String?, body: JSONObject?): Pair<Int, String> {
        // 이전에 성공한 경로 우선
        good?.let { g -> try { return via(g, method, path, token, body) } catch (_: IOException) { good = null } }
        // 정상 도메인: 1차=신규, 폴백=기존
        try { return direct(method, path, token, body, BASE_NEW) }
        catch (e: IOException) {
            try { return direct(method, path, token, body) }
            catch (_: IOException) {
                // This deduplicates addresses across all sources, e.g. a DoH answer that is also
                // in saved is dialed only once.
                val tried = HashSet<String>()
                // 신규 호스트 DoH → 기존 호스트 DoH → 저장된 주소 → 내장값 순 시도
                val sources = listOf(
                    { doh(HOST_NEW).map { "$it:443" } },
                    { doh().map { "$it:443" } },
                    { saved }, { DEFAULT_ADDRS }
                )
                // The sources are lambdas, so DoH is queried only when every earlier source has
                // failed.
                for (src in sources) for (addr in src()) {
                    if (!tried.add(addr)) continue
                    // good is recorded only for addresses reached through this fallback loop, not
                    // for the domain routes.
                    try { return via(addr, method, path, token, body).also { good = addr } }
                    catch (_: Exception) {}
                }
                // When everything fails, the error from the first attempt (the new domain) is
                // rethrown.
                throw e
            }
        }
    }

    private fun call(method: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val (code, data) = send(method, path, token, body)
        val j = try { JSONObject(data) } catch (_: Exception) { JSONObject() }
        // Both an HTTP error and a 2xx without ok:true are failures. A body that is not JSON
        // counts as missing ok.
        if (code >= 400 || !j.optBoolean("ok", false))
            // error 키가 없어도 HTTP 코드는 ApiError에 그대로 싣는다.
            j.optString("error", L.t("서버 응답 오류 ({0})", code)).also {
                // The session-loss check runs before the throw, so the latch is set even if the
                // caller swallows ApiError.
                lostIf401(path, token, code, it); throw ApiError(it, code)
            }
        return j
    }

    /** 저장된 세션 토큰으로 보낸 호출이 401을 맞으면 세션상실로 격상해 재로그인으로 끊는다.
     *  로그인(/login*) 응답의 401은 여기서 다루지 않는다. */
    private fun prefs() = appCtx?.getSharedPreferences("nuri", Context.MODE_PRIVATE)
    private fun lostIf401(path: String, token: String?, code: Int, msg: String) {
        // 401 from login, or from calls without a token, never marks the session lost.
        if (code != 401 || token == null || path.startsWith("/login")) return
        // A token other than the stored one, e.g. after re-login, must not end the current
        // session.
        if (token != prefs()?.getString("token", null)) return   // 저장된 세션 것이 아니면 격상 금지
        markSessionLost(msg)
    }

    /** 세션상실 래치를 세운다 — 이미 세워져 있으면 no-op. */
    fun markSessionLost(msg: String) {
        if (sessionLost.value != null) return
        val m = msg.ifEmpty { L.t("서버 응답 오류 ({0})", 401) }
        // The message is persisted so the loss survives a process restart until takeSessionLost().
        prefs()?.edit()?.putString("session_lost", m)?.apply()
        sessionLost.value = m
    }

    /** 세션상실 신호 — 메모리 래치와 함께 디스크에도 저장. takeSessionLost()만 비운다. */
    val sessionLost = MutableStateFlow<String?>(null)
    fun takeSessionLost(): String? {
        // Memory is read first, then disk. Both are cleared, so the message is returned once.
        val m = sessionLost.value ?: prefs()?.getString("session_lost", null)
        sessionLost.value = null
        prefs()?.edit()?.remove("session_lost")?.apply()
        return m
    }

    /** 서버 ping — 실패는 무시. */
    fun ping(token: String) { try { call("GET", "/ping", token, null) } catch (_: Exception) {} }

    /** 기기 정보 — android_id, 모델, OS, 앱 버전. */
    fun device(ctx: Context): JSONObject {
        val id = android.provider.Settings.Secure.getString(ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        return JSONObject()
            .put("id", id)
            .put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
            .put("os", "Android ${android.os.Build.VERSION.RELEASE}")
            .put("app", APP_VERSION)
    }

    /** 업데이트 확인 — 서버가 플랫폼/ABI별 최신 릴리스를 내려줌. */
    fun update(): JSONObject {
        // The token may be null, and then no Authorization/X-App headers are sent.
        val token = prefs()?.getString("token", null)
        val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        return call("GET", "/update?platform=android&abi=" + java.net.URLEncoder.encode(abi, "UTF-8"), token, null)
            .getJSONObject("latest")
    }

    fun login(ctx: Context, username: String, password: String): JSONObject =
        call("POST", "/login", null, JSONObject().put("username", username).put("password", password).put("device", device(ctx)))

    /** 설정 조회 — 서버가 내려준 API 주소 목록을 저장(다음 폴백에 사용). */
    fun config(token: String): JSONObject {
        // caps: 이 앱이 소화하는 서버 기능(anytls, chips, ui).
        val obj = call("GET", "/config?caps=anytls,chips,ui&up=android", token, null)
        Updater.onConfig(obj.optInt("update_code"))
        // 동시접속 한도 최신화 — 계정의 max_devices.
        obj.optJSONObject("account")?.optInt("max_devices")?.takeIf { it > 0 }?.let { maxDevices = it }
        obj.optJSONArray("api_addrs")?.let { a ->
            val list = (0 until a.length()).map { a.getString(it) }
            // An empty list never overwrites the known addresses. They are stored comma-joined,
            // matching the split in init().
            if (list.isNotEmpty()) { saved = list
                appCtx?.getSharedPreferences("nuri", Context.MODE_PRIVATE)?.edit()?.putString("api_addrs", list.joinToString(","))?.apply() }
        }
        return obj
    }

    /** 차단 확인 — 차단이면 메시지, 아니면(또는 실패 시) null. */
    fun blockedReason(token: String): String? =
        try { call("GET", "/status", token, null).let { if (it.optBoolean("blocked")) it.optString("message") else null } } catch (_: Exception) { null }

    /** 이벤트 보고(connect 등) — 서버가 돌려준 세션 id 반환, 실패 시 0. */
    fun report(token: String, event: String, server: String, proto: String, error: String = "", session: Long = 0, rx: Long = 0, tx: Long = 0, next: String = ""): Long = try {
        // The error text is capped at 150 characters. next is sent only when non-empty.
        val j = JSONObject().put("event", event).put("server", server).put("proto", proto).put("error", error.take(150))
            .put("session", session).put("rx", rx).put("tx", tx).put("mode", mode).put("split", split)
        if (next.isNotEmpty()) j.put("next", next)
        call("POST", "/report", token, j).optLong("session", 0)
    } catch (_: Exception) { 0 }

    /** 속도 보고 — 본문에 mode/split이 없으면 현재 값을 채워 싣는다. */
    fun speed(token: String, body: JSONObject) {
        try {
            // This mutates the caller's JSONObject.
            if (!body.has("mode")) body.put("mode", mode)
            if (!body.has("split")) body.put("split", split)
            call("POST", "/report", token, body)
        } catch (_: Exception) {}
    }

    /** 동시접속 세션 목록 — mine=내 식별값. */
    fun sessions(token: String, mine: String): JSONObject =
        call("GET", "/sessions?mine=" + java.net.URLEncoder.encode(mine, "UTF-8"), token, null)

    /** 동시접속 한도 — config가 채움. */
    var maxDevices = 0

    /** 내 접속이 서버에서 끊겼으면 그 메시지, 아니면 null. */
    fun kicked(token: String, target: String, age: Long): String? = kickedWhy(token, target, age)?.first

    /** ipsec·tun 인터페이스에 실린 사설 IPv4(10.10./192.168.) — 없으면 null. */
    private fun tunnelIPv4(): String? {
        return try {
            java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && (it.name.startsWith("ipsec") || it.name.startsWith("tun")) }
                .flatMap { java.util.Collections.list(it.inetAddresses) }
                .filterIsInstance<java.net.Inet4Address>()
                .map { it.hostAddress ?: "" }
                .firstOrNull { it.startsWith("10.10.") || it.startsWith("192.168.") }
        } catch (_: Exception) { null }
    }

    /** 킬체크 — 끊겼으면 (메시지, 대수 초과 여부), 아니면(또는 실패 시) null. */
    fun kickedWhy(token: String, target: String, age: Long): Pair<String, Boolean>? { return try {
        // IKEv2 대상이고 터널 IP가 있을 때만 vip 동봉.
        val vip = if (target.endsWith("-ikev2")) tunnelIPv4() else null
        val vqs = if (vip != null) "&vip=$vip" else ""
        val j = call("GET", "/kicked?target=" + java.net.URLEncoder.encode(target, "UTF-8") + "&age=$age$vqs", token, null)
        // devices_on is written only when present. A non-integer value becomes -1.
        if (j.has("devices_on")) VpnState.devicesOn.value = j.optInt("devices_on", -1)
        // notice가 오면 동시접속 초과 안내(notice_key로 중복 억제).
        if (j.optString("notice").isNotEmpty()) devNoteSeen(j.optString("notice_key"))
        if (!j.optBoolean("kicked")) return null
        (j.optString("message").ifEmpty {
            val by = j.optString("by")
            if (by.isNotEmpty()) L.t("다른 기기({0})에서 이 접속을 끊었습니다", by) else L.t("다른 기기에서 이 접속을 끊었습니다")
        }) to (j.optString("reason") == "too_many")
    } catch (_: Exception) { null } }

    /** 동시접속 초과 안내 — 스누즈 중엔 생략, 같은 키는 5분 간격으로만 재안내. */
    private fun devNoteSeen(key: String) {
        val now = System.currentTimeMillis()
        // While snoozed, nothing is shown, whatever the key.
        var notify = now >= VpnState.noteSnooze
        // With an empty new key or no previous key, every call outside snooze notifies.
        if (notify && key.isNotEmpty() && VpnState.noteKey.isNotEmpty()) {
            if (key != VpnState.noteKey) notify = true                           // 다른 키 → 재안내
            else notify = now - VpnState.noteAt >= 300000L                       // 같은 키: 5분 재안내
        }
        if (notify) {
            VpnState.noteAt = now
            VpnState.noteKey = key
            // This is at least 1, so a limit not yet loaded by config still yields a non-null
            // value.
            VpnState.devNote.value = maxDevices.coerceAtLeast(1)
            appCtx?.let { Notices.notifyText(it, L.t("다른 기기가 막혔습니다"), devNoteText(maxDevices)) }
        }
    }
    /**
     * A limit of 0 or less is shown as "?".
     */
    fun devNoteText(n: Int) = L.t("같은 아이디로 다른 기기가 접속하려다 동시접속 대수({0}대)를 넘어 연결되지 않았습니다. 쓰지 않는 기기의 VPN을 꺼 주세요.\n\n이 기기의 연결은 그대로 유지됩니다.", if (n > 0) n else "?")

    /** 동시접속 기기 끊기 — 서버 메시지 반환. */
    fun kick(token: String, id: String): String =
        call("POST", "/kick", token, JSONObject().put("id", id)).optString("message")

    /** 서버 차단 (사유, 메시지) — 없으면 null. */
    fun blockedInfo(token: String): Pair<String, String>? =
        try { call("GET", "/status", token, null).let { if (it.optBoolean("blocked")) it.optString("reason") to it.optString("message") else null } } catch (_: Exception) { null }

    /** alive 하트비트 — 서버가 kick을 돌려주면 true, 응답을 못 받으면 false. */
    fun alive(token: String, server: String, proto: String, session: Long, rx: Long, tx: Long): Boolean = try {
        // false means both "no kick" and "request failed".
        call("POST", "/report", token, JSONObject().put("event", "alive").put("server", server)
            .put("proto", proto).put("session", session).put("rx", rx).put("tx", tx)
            .put("mode", mode).put("split", split)).optBoolean("kick")
    } catch (_: Exception) { false }

    fun changePassword(token: String, current: String, new: String): JSONObject =
        call("POST", "/password", token, JSONObject().put("current", current).put("new", new))

    /** 진단 덤프 업로드. */
    fun diag(token: String, reason: String, text: String) {
        // The text is capped at 60000 characters and the reason at 150.
        call("POST", "/diag", token, JSONObject().put("reason", reason.take(150)).put("text", text.take(60000)))
    }

    /** 공지 — GET /notices?platform=android. */
    fun notices(token: String): JSONObject =
        call("GET", "/notices?platform=android", token, null)

    /** 로그아웃 — 서버 세션 폐기, 실패는 무시. */
    fun logout(token: String) { try { call("POST", "/logout", token, null) } catch (_: Exception) {} }

    class ApiError(message: String, val code: Int) : Exception(message)
}
