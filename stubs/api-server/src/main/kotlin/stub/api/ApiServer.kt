// Stand-in for the account API server that kr.alnotra.vpn.Api calls (/api/v1/...): accounts, tokens,
// sessions, kicks, notices and the offered release, held in memory from data.json. It also answers the
// URLs the app probes (/generate_204 over HTTPS, with tls.pem) and serves the release file.
package stub.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ApiServer private constructor(private val file: File, private val http: HttpServer, private val https: HttpsServer) {
    class Token(val username: String, val device: JSONObject) {
        /** Why the token ended ("logout", "password"), or null while it is good. */
        @Volatile var revoked: String? = null
    }

    class Session(val id: Long, val username: String, val token: String, val device: String, val server: String, val proto: String) {
        val since = System.currentTimeMillis()
        @Volatile var seen = since
        @Volatile var rx = 0L
        @Volatile var tx = 0L
        @Volatile var mode = ""
        @Volatile var split = ""
        /** Why the session ended (the disconnect reason, "kick", "too_many", "password", ...), or null while open. */
        @Volatile var closed: String? = null
        /** The tag the app asks /kicked about: server and the app's session protocol tag. */
        val target get() = server + "-" + when (proto) { "hysteria2" -> "hy2"; "openvpn_xor", "openvpn" -> "ovpn"; else -> proto }
        /** Open, but no connect/alive report for 5 minutes. */
        val idle get() = closed == null && System.currentTimeMillis() - seen > 300_000L
    }

    class Kick(val session: Session, val by: String, val reason: String, val at: Long = System.currentTimeMillis())

    private class Fail(val code: Int, message: String) : Exception(message)

    val port get() = http.address.port
    val tlsPort get() = https.address.port
    /** The value for the system property alnotra.api. */
    val baseUrl get() = "http://127.0.0.1:$port"
    val tlsUrl get() = "https://127.0.0.1:$tlsPort"

    private val data = JSONObject(file.readText().replace("\"{port}\"", "$port").replace("{port}", "$port")
        .replace("{tls}", tlsUrl).replace("{base}", baseUrl))
    val accounts = ConcurrentHashMap<String, JSONObject>()
    val tokens = ConcurrentHashMap<String, Token>()
    val sessions = CopyOnWriteArrayList<Session>()
    val kicks = CopyOnWriteArrayList<Kick>()
    /** Every /report body as received, with "username" and "at" added. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    /** Every /diag upload: reason, text, username, at. */
    val diags = CopyOnWriteArrayList<JSONObject>()
    val notices: JSONArray = data.getJSONArray("notices")
    /** Offered release per platform: code, name, notes, guide, file (beside data.json). */
    val releases: JSONObject = data.getJSONObject("releases")
    private var nextSession = 1L

    init {
        val a = data.getJSONArray("accounts")
        for (i in 0 until a.length()) a.getJSONObject(i).let { accounts[it.getString("username")] = it }
        http.createContext("/") { handle(it) }
        https.createContext("/") { handle(it) }
        http.start(); https.start()
    }

    fun stop() { http.stop(0); https.stop(0) }

    fun open(user: String) = sessions.filter { it.username == user && it.closed == null }
    fun live(user: String) = open(user).filter { !it.idle }

    @Synchronized private fun handle(ex: HttpExchange) {
        val lang = ex.requestHeaders.getFirst("X-Lang") ?: "ko"
        val (code, j) = try { route(ex, lang) ?: return }
        catch (e: Fail) { e.code to JSONObject().put("ok", false).put("error", e.message) }
        catch (e: Exception) { 400 to JSONObject().put("ok", false).put("error", t(lang, "잘못된 요청입니다")) }
        send(ex, code, j.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, type: String) {
        if (body != null) ex.responseHeaders.set("Content-Type", type)
        val head = body == null || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (head) -1 else body!!.size.toLong())
        if (!head) ex.responseBody.write(body)
        ex.close()
    }

    private fun route(ex: HttpExchange, lang: String): Pair<Int, JSONObject>? {
        val path = ex.requestURI.path
        val q = ex.requestURI.rawQuery?.split("&")?.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        when {
            path == "/generate_204" -> { send(ex, 204, null, ""); return null }
            path == "/guide" -> {
                val r = releases.optJSONObject(q["platform"] ?: "") ?: throw Fail(404, t(lang, "찾을 수 없습니다"))
                send(ex, 200, "<h1>${r.getString("name")}</h1><p>${pick(r.opt("notes"), lang)}</p>".toByteArray(), "text/html; charset=utf-8")
                return null
            }
            path.startsWith("/files/") -> {
                val name = path.removePrefix("/files/")
                val f = File(file.parentFile, name)
                if (releases.keys().asSequence().none { releases.getJSONObject(it).optString("file") == name } || !f.isFile)
                    throw Fail(404, t(lang, "찾을 수 없습니다"))
                send(ex, 200, f.readBytes(), "application/vnd.android.package-archive"); return null
            }
            !path.startsWith("/api/v1/") -> throw Fail(404, t(lang, "찾을 수 없습니다"))
        }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) else JSONObject()
        val op = ex.requestMethod + " " + path.removePrefix("/api/v1")
        if (op == "POST /login") return login(body, lang)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val tok = token?.let { tokens[it] }
        if (token != null && (tok == null || tok.revoked != null))
            throw Fail(401, t(lang, if (tok?.revoked == "password") "비밀번호가 바뀌어 로그아웃되었습니다. 새 비밀번호로 다시 로그인해 주세요." else "로그인이 끝났습니다. 다시 로그인해 주세요."))
        if (op == "GET /update") return update(q, lang)
        if (token == null || tok == null) throw Fail(401, t(lang, "로그인이 끝났습니다. 다시 로그인해 주세요."))
        val acct = accounts.getValue(tok.username)
        val user = tok.username
        return 200 to when (op) {
            "GET /ping" -> ok()
            "GET /config" -> config(acct, q["caps"].orEmpty().split(",").toSet(), q["up"].orEmpty(), lang)
            "GET /status" -> blocked(acct, token, lang).let { b ->
                ok().put("blocked", b != null).put("reason", b?.first ?: "").put("message", b?.second ?: "")
            }
            "POST /report" -> report(body, acct, token, tok, lang)
            "GET /sessions" -> sessionList(acct, token, q["mine"].orEmpty())
            "GET /kicked" -> kicked(acct, token, q["target"].orEmpty(), q["age"]?.toLongOrNull() ?: 0, lang)
            "POST /kick" -> {
                val s = open(user).firstOrNull { it.id.toString() == body.optString("id") } ?: throw Fail(404, t(lang, "끊지 못했습니다"))
                s.closed = "kick"; kicks.add(Kick(s, name(tok), "kick"))
                ok().put("message", t(lang, "{0} 접속을 끊음", s.device))
            }
            "POST /password" -> password(body, acct, token, tok, lang)
            "POST /diag" -> {
                diags.add(JSONObject().put("reason", body.optString("reason")).put("text", body.optString("text"))
                    .put("username", user).put("at", System.currentTimeMillis()))
                ok()
            }
            "GET /notices" -> ok().put("notices", JSONArray().also { out ->
                for (i in 0 until notices.length()) {
                    val n = notices.getJSONObject(i)
                    if (n.optString("platform", "all") != "all" && n.optString("platform") != q["platform"]) continue
                    out.put(JSONObject().put("id", n.getInt("id")).put("title", pick(n.opt("title"), lang))
                        .put("body", pick(n.opt("body"), lang)).put("important", n.optBoolean("important")).put("at", n.optString("at")))
                }
            })
            "POST /logout" -> {
                tok.revoked = "logout"
                open(user).filter { it.token == token }.forEach { it.closed = "logout" }
                ok()
            }
            else -> throw Fail(404, t(lang, "찾을 수 없습니다"))
        }
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun name(tok: Token) = tok.device.optString("model")
    private fun expired(a: JSONObject) = LocalDate.parse(a.getString("expires_on")) < LocalDate.now()

    private fun account(a: JSONObject) = JSONObject().put("username", a.getString("username")).put("plan", a.optString("plan"))
        .put("max_devices", a.optInt("max_devices")).put("expires_on", a.getString("expires_on"))
        .put("suspended", a.optBoolean("suspended"))
        .put("active", a.optBoolean("active", true) && !a.optBoolean("suspended") && !expired(a))
        .put("devices_on", live(a.getString("username")).size)

    private fun login(body: JSONObject, lang: String): Pair<Int, JSONObject> {
        val a = accounts[body.optString("username")]
        if (a == null || a.getString("password") != body.optString("password"))
            throw Fail(401, t(lang, "아이디 또는 비밀번호가 맞지 않습니다."))
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = Token(a.getString("username"), body.optJSONObject("device") ?: JSONObject())
        return 200 to ok().put("token", token).put("account", account(a))
    }

    private fun config(acct: JSONObject, caps: Set<String>, up: String, lang: String): JSONObject {
        val user = acct.getString("username")
        fun list(key: String) = JSONArray().also { out ->
            val a = data.getJSONArray(key)
            for (i in 0 until a.length()) {
                val s = JSONObject(a.getJSONObject(i).toString().replace("{uuid}", acct.optString("uuid"))
                    .replace("{user}", user).replace("{pass}", JSONObject.quote(acct.getString("password")).trim('"')))
                if (s.has("owner") && s.remove("owner") != user) continue
                s.put("title", pick(s.opt("title"), lang)).put("sub", pick(s.opt("sub"), lang))
                if ("anytls" !in caps) s.remove("anytls")
                if ("chips" !in caps) s.remove("chips")
                s.optJSONArray("chips")?.let { c -> for (k in 0 until c.length()) c.getJSONObject(k).let { it.put("text", pick(it.opt("text"), lang)) } }
                out.put(s)
            }
        }
        val o = JSONObject(data.getJSONObject("config").toString())
        if ("ui" !in caps) o.remove("ui")
        if ("anytls" !in caps) for (k in listOf("recommend", "tabs")) o.put(k, JSONArray().also { out ->
            val a = o.getJSONArray(k); for (i in 0 until a.length()) if (a.getString(i) != "anytls") out.put(a.getString(i))
        })
        releases.optJSONObject(up)?.let { o.put("update_code", it.getInt("code")) }
        val acc = account(acct)
        return o.put("ok", true).put("servers", list("servers")).put("legacy_servers", list("legacy_servers"))
            .put("fixed_user", acct.optBoolean("fixed_user")).put("legacy_first", acct.optBoolean("fixed_user"))
            .put("account", acc).put("locked", !acc.getBoolean("active"))
            .put("api_addrs", JSONArray().put("127.0.0.1:$tlsPort"))
    }

    /** (reason, message) when this device may not connect now, else null. */
    private fun blocked(acct: JSONObject, token: String, lang: String): Pair<String, String>? {
        val user = acct.getString("username")
        val max = acct.optInt("max_devices")
        return when {
            acct.optBoolean("suspended") -> "suspended" to t(lang, "사용이 정지된 계정입니다. 고객센터로 문의해 주세요.")
            expired(acct) || !acct.optBoolean("active", true) -> "expired" to t(lang, "사용 기간이 끝났습니다. 기간을 연장한 뒤 다시 사용할 수 있습니다.")
            open(user).none { it.token == token } && live(user).size >= max -> "too_many" to tooMany(max, lang)
            else -> null
        }
    }

    private fun tooMany(max: Int, lang: String) =
        t(lang, "다른 기기에서 접속 중입니다 ({0}대 요금제)", max) + t(lang, "\n\n설정 → 내 접속 기기에서 확인 후 끊고 다시 연결해 주세요.")

    private fun report(body: JSONObject, acct: JSONObject, token: String, tok: Token, lang: String): JSONObject {
        val user = acct.getString("username")
        val now = System.currentTimeMillis()
        reports.add(JSONObject(body.toString()).put("username", user).put("at", now))
        val server = body.optString("server"); val proto = body.optString("proto")
        val sid = body.optLong("session")
        fun mine() = sessions.firstOrNull { it.id == sid && it.username == user }
        return when (body.optString("event")) {
            "connect" -> {
                open(user).filter { it.token == token }.forEach { it.closed = "reconnect" }
                val s = Session(nextSession++, user, token, name(tok), server, proto)
                s.mode = body.optString("mode"); s.split = body.optString("split")
                sessions.add(s)
                // Over the plan's limit the new connection is refused; the devices already on keep theirs.
                if (live(user).count { it !== s } >= acct.optInt("max_devices")) { s.closed = "too_many"; kicks.add(Kick(s, "", "too_many")) }
                ok().put("session", s.id)
            }
            "alive" -> {
                val s = mine() ?: throw Fail(404, t(lang, "찾을 수 없습니다"))
                s.seen = now; s.rx = body.optLong("rx"); s.tx = body.optLong("tx")
                ok().put("kick", s.closed != null)
            }
            "disconnect" -> {
                (mine() ?: open(user).lastOrNull { it.token == token && it.server == server && it.proto == proto })?.let { s ->
                    if (sid != 0L) { s.rx = body.optLong("rx"); s.tx = body.optLong("tx") }
                    if (s.closed == null) s.closed = body.optString("error").ifEmpty { "disconnect" }
                }
                ok()
            }
            "fail", "penalty", "speed", "sites" -> ok()
            else -> throw Fail(400, t(lang, "잘못된 요청입니다"))
        }
    }

    private fun sessionList(acct: JSONObject, token: String, mine: String): JSONObject {
        val user = acct.getString("username")
        val now = System.currentTimeMillis()
        val list = JSONArray()
        for (s in open(user)) list.put(JSONObject().put("id", s.id.toString()).put("device", s.device).put("server", s.server)
            .put("proto", s.proto).put("target", s.target).put("since", s.since / 1000).put("age", (now - s.since) / 1000)
            .put("rx", s.rx).put("tx", s.tx).put("idle", s.idle)
            .put("mine", s.token == token && (mine.isEmpty() || mine == s.target)))
        val ks = JSONArray()
        kicks.filter { it.session.username == user && it.reason == "kick" }.takeLast(10)
            .forEach { ks.put(JSONObject().put("device", it.session.device).put("by", it.by).put("at", it.at / 1000)) }
        return ok().put("sessions", list).put("max_devices", acct.optInt("max_devices")).put("kicks", ks)
    }

    private fun kicked(acct: JSONObject, token: String, target: String, age: Long, lang: String): JSONObject {
        val user = acct.getString("username")
        val since = System.currentTimeMillis() - age * 1000
        val k = kicks.lastOrNull { it.session.token == token && it.session.target == target && it.at >= since }
        val j = ok().put("kicked", k != null).put("devices_on", live(user).size)
        if (k != null) j.put("by", k.by).put("reason", k.reason)
            .put("message", if (k.reason == "too_many") tooMany(acct.optInt("max_devices"), lang) else "")
        kicks.lastOrNull { it.reason == "too_many" && it.session.username == user && it.session.token != token && it.at >= since }
            ?.let { j.put("notice", t(lang, "다른 기기가 막혔습니다")).put("notice_key", "refused-${it.session.id}") }
        return j
    }

    private fun password(body: JSONObject, acct: JSONObject, token: String, tok: Token, lang: String): JSONObject {
        val cur = body.optString("current"); val new = body.optString("new")
        when {
            cur != acct.getString("password") -> throw Fail(400, t(lang, "지금 비밀번호가 맞지 않습니다."))
            new.length !in 4..64 || new.any { it.isWhitespace() || it in "'\"`" } ->
                throw Fail(400, t(lang, "새 비밀번호는 4~64자, 띄어쓰기·따옴표 없이 정해 주세요."))
            new == cur -> throw Fail(400, t(lang, "지금과 다른 비밀번호를 정해 주세요."))
        }
        acct.put("password", new)
        // Only this device stays signed in: the account's other tokens end, and their connections with them.
        val others = tokens.filter { it.value.username == tok.username && it.key != token && it.value.revoked == null }
        for ((k, v) in others) {
            v.revoked = "password"
            open(tok.username).filter { it.token == k }.forEach { s -> s.closed = "password"; kicks.add(Kick(s, name(tok), "password")) }
        }
        return ok().put("message", t(lang, "비밀번호를 바꿨습니다")).put("signed_out", others.size)
    }

    private fun update(q: Map<String, String>, lang: String): Pair<Int, JSONObject> {
        val r = releases.optJSONObject(q["platform"] ?: "") ?: throw Fail(404, t(lang, "찾을 수 없습니다"))
        val f = File(file.parentFile, r.getString("file"))
        val sha = if (f.isFile) MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) } else ""
        return 200 to ok().put("latest", JSONObject().put("code", r.getInt("code")).put("name", r.getString("name"))
            .put("notes", pick(r.opt("notes"), lang)).put("guide", r.optString("guide"))
            .put("url", "$baseUrl/files/${f.name}").put("size", if (f.isFile) f.length() else 0L).put("sha256", sha))
    }

    companion object {
        const val DATA = "stubs/api-server/data.json"

        /** Server texts: Korean source → (en, zh); the app's own words where L.kt has them. */
        private val TEXTS = mapOf(
            "아이디 또는 비밀번호가 맞지 않습니다." to ("Incorrect ID or password." to "账号或密码错误。"),
            "로그인이 끝났습니다. 다시 로그인해 주세요." to ("Your sign-in has ended. Please sign in again." to "登录已失效，请重新登录。"),
            "비밀번호가 바뀌어 로그아웃되었습니다. 새 비밀번호로 다시 로그인해 주세요." to ("You were signed out because the password was changed. Please sign in with the new password." to "密码已修改，已退出登录。请用新密码重新登录。"),
            "잘못된 요청입니다" to ("Bad request" to "请求无效"),
            "찾을 수 없습니다" to ("Not found" to "未找到"),
            "지금 비밀번호가 맞지 않습니다." to ("The current password is incorrect." to "当前密码不正确。"),
            "새 비밀번호는 4~64자, 띄어쓰기·따옴표 없이 정해 주세요." to ("The new password must be 4–64 characters with no spaces or quotes." to "新密码须为 4~64 位，不含空格和引号。"),
            "지금과 다른 비밀번호를 정해 주세요." to ("Please choose a password different from the current one." to "请设置与当前不同的密码。"),
            "비밀번호를 바꿨습니다" to ("Password changed" to "密码已修改"),
            "끊지 못했습니다" to ("Could not disconnect" to "无法断开"),
            "{0} 접속을 끊음" to ("Disconnected {0}" to "已断开 {0}"),
            "사용이 정지된 계정입니다. 고객센터로 문의해 주세요." to ("This account is suspended. Please contact customer support." to "此账号已被停用，请联系客服。"),
            "사용 기간이 끝났습니다. 기간을 연장한 뒤 다시 사용할 수 있습니다." to ("Your subscription has expired. Please renew to continue." to "使用期限已到期，续费后即可继续使用。"),
            "다른 기기에서 접속 중입니다 ({0}대 요금제)" to ("Another device is connected ({0}-device plan)" to "其他设备正在连接（{0} 台套餐）"),
            "\n\n설정 → 내 접속 기기에서 확인 후 끊고 다시 연결해 주세요." to ("\n\nGo to Settings → My devices, disconnect one, then connect again." to "\n\n请在 设置 → 我的在线设备 中断开后再重新连接。"),
            "다른 기기가 막혔습니다" to ("Another device was blocked" to "其他设备被阻止连接"),
        )

        private fun t(lang: String, ko: String, vararg a: Any?): String {
            var s = TEXTS[ko]?.let { when (lang) { "en" -> it.first; "zh" -> it.second; else -> null } } ?: ko
            a.forEachIndexed { i, v -> s = s.replace("{$i}", v.toString()) }
            return s
        }

        /** A {ko, en, zh} object in the asked language (Korean when missing), or the plain value. */
        private fun pick(v: Any?, lang: String): String =
            (v as? JSONObject)?.let { it.optString(lang).ifEmpty { it.optString("ko") } } ?: v?.toString() ?: ""

        /** TLS for the probe port from tls.pem (PKCS#8 EC key + certificate for 127.0.0.1/localhost). */
        private fun ssl(pem: String): SSLContext {
            fun der(kind: String) = Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN $kind-----").substringBefore("-----END $kind-----"))
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(der("CERTIFICATE").inputStream())
            val pass = "stand-in".toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            ks.setCertificateEntry("ca", cert)
            ks.setKeyEntry("key", KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(der("PRIVATE KEY"))), pass, arrayOf(cert))
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            return SSLContext.getInstance("TLS", "SunJSSE").apply { init(km.keyManagers, tm.trustManagers, null) }
        }

        /**
         * Starts on 127.0.0.1 (port 0 = any free port). In this JVM it sets alnotra.api to [baseUrl] and makes
         * HttpsURLConnection trust the stand-in's certificate, so the app's calls and probes reach it; stop()
         * leaves both, so nothing falls back to the code's own hosts.
         */
        fun start(data: String = DATA, port: Int = 0, tlsPort: Int = 0): ApiServer {
            val file = File(data).absoluteFile
            val ctx = ssl(File(file.parentFile, "tls.pem").readText())
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
            val lo = InetAddress.getLoopbackAddress()
            val s = ApiServer(file, HttpServer.create(InetSocketAddress(lo, port), 0),
                HttpsServer.create(InetSocketAddress(lo, tlsPort), 0).apply { httpsConfigurator = HttpsConfigurator(ctx) })
            System.setProperty("alnotra.api", s.baseUrl)
            return s
        }
    }
}

/** Runs alone: args [port (0 = any; the probe port is port+1)] [data.json]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 0
    val s = ApiServer.start(args.getOrNull(1) ?: ApiServer.DATA, port, if (port == 0) 0 else port + 1)
    println("API stand-in on ${s.baseUrl} (run the app with -Dalnotra.api=${s.baseUrl}); probes on ${s.tlsUrl}")
}
