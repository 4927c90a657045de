/*
 * Turns server JSON into sing-box client configs and maps protocol ids to display names. TABS
 * groups protocol ids into UI tabs. Tab names resolve from backend labels held in Compose state,
 * then from built-in names, then from the key itself. protocols picks which of a server's
 * protocols can be offered. build converts one of them into a full config string, using
 * ovpnToEndpoint to turn OpenVPN profile text into an endpoint object.
 */
package kr.alnotra.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

object Profiles {
    // Display names
    val NAMES = linkedMapOf(
        "vless" to "VLESS", "hysteria2" to "Hysteria2",
        "openvpn_xor" to "OpenVPN", "ikev2" to "IKEv2", "openvpn" to "OpenVPN", "anytls" to "AnyTLS",
    )
    // Tabs → protocols (server JSON key = protocol id)
    val TABS = linkedMapOf(
        "vless" to listOf("vless"),
        "hysteria2" to listOf("hysteria2"),
        "openvpn" to listOf("openvpn_xor", "openvpn"),   // XOR first
        "ikev2" to listOf("ikev2"),
        "anytls" to listOf("anytls"),
    )
    // Client-side tab names (used when the backend provides no label)
    val TAB_NAMES = mapOf(
        "vless" to "일반 모드", "hysteria2" to "UDP 모드", "openvpn" to "클래식 모드",
        "ikev2" to "시스템 모드", "anytls" to "스텔스 모드",
    )

    // Backend-provided tab labels ({key:{ko:..,en:..}}). Only assigned (= recompose) when the
    // labels are truly different.
    var tabLabels: JSONObject? by mutableStateOf(null)

    fun updateTabLabels(j: JSONObject?) {
        // Comparing serialized text means a new object with identical content leaves the state
        // untouched, so it does not recompose. Passing null while labels are set does clear them.
        if ((j?.toString() ?: "") != (tabLabels?.toString() ?: "")) tabLabels = j
    }

    // Tech name → usage-session protocol tag (hy2 / ovpn); others are identical.
    fun sessionProto(p: String) = when (p) {
        "hysteria2" -> "hy2"
        "openvpn_xor", "openvpn" -> "ovpn"
        else -> p
    }

    /** Protocols of tab k, or k itself if it is not a tab key. */
    fun tabsFor(k: String): List<String> = TABS[k] ?: listOf(k)

    /**
     * Fallback order: label in the current language, then the "ko" label, then the built-in
     * TAB_NAMES entry passed through L.t, then the raw key. optString returns "" for a missing
     * key, so the emptiness check moves the lookup on to the next source.
     */
    fun tabName(k: String): String = tabLabels?.optJSONObject(k)?.optString(L.lang.value).takeUnless { it.isNullOrEmpty() }
        ?: tabLabels?.optJSONObject(k)?.optString("ko").takeUnless { it.isNullOrEmpty() }
        ?: TAB_NAMES[k]?.let(L::t)
        ?: k

    fun protoName(p: String): String {
        // Maps a protocol id to the tab that lists it, e.g. "openvpn_xor" → "openvpn". An id that
        // belongs to no tab stands for itself.
        val tab = TABS.entries.firstOrNull { p in it.value }?.key ?: p
        // Tab-level names win whenever the tab is known locally or the backend labels it. Only
        // otherwise is the per-protocol NAMES entry used, or the raw id.
        return if (tab in TAB_NAMES || tabLabels?.has(tab) == true) tabName(tab) else NAMES[p] ?: p
    }

    /**
     * Recommended ids come first, then the rest in NAMES order, without duplicates. Only ids the
     * server actually has with a non-null value are kept, and IKEv2 is dropped when
     * Ikev2.supported() is false. Example: recommend ["anytls"] with a server holding vless and
     * anytls gives ["anytls", "vless"]. A recommended id outside NAMES survives if the server has
     * it.
     */
    fun protocols(server: JSONObject, recommend: List<String>): List<String> =
        (recommend + NAMES.keys).distinct()
            .filter { server.has(it) && !server.isNull(it) }
            .filter { !(it == "ikev2" && !Ikev2.supported()) }

    /**
     * Build a sing-box JSON config for server + proto. logFile=null → no file logging.
     * cn=(domains,cidrs) → CN direct rules. OpenVPN → endpoints[].
     */
    fun build(server: JSONObject, proto: String, logFile: String? = null,
              cn: Pair<List<String>, List<String>>? = null): String {
        val p = server.getJSONObject(proto)
        // Set only by the OpenVPN branches, because their object must go under "endpoints" rather
        // than "outbounds".
        var epMode = false
        val out: JSONObject = when (proto) {
            "vless" -> JSONObject().put("type", "vless").put("tag", "out")
                .put("server", p.getString("address")).put("server_port", p.getInt("port"))
                .put("uuid", p.getString("uuid")).put("flow", p.optString("flow"))
                .put("tls", JSONObject().put("enabled", true).put("server_name", p.getString("sni"))
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                    .put("reality", JSONObject().put("enabled", true)
                        .put("public_key", p.getString("public_key")).put("short_id", p.getString("short_id"))))
            "hysteria2" -> JSONObject().put("type", "hysteria2").put("tag", "out")
                .put("server", p.getString("server")).put("server_port", p.getInt("port"))
                .put("password", p.getString("auth"))
                .put("tls", JSONObject().put("enabled", true).put("server_name", p.getString("sni"))).also { o ->
                    val ports = p.optString("ports")
                    // A range "20000-30000" becomes server_ports ["20000:30000"]. A value without
                    // a dash, or a missing one, adds nothing, leaving only server_port.
                    if ("-" in ports) o.put("server_ports", JSONArray().put(ports.replace("-", ":")))
                }
            "openvpn_xor" -> ovpnToEndpoint(p.getString("profile"), p.getString("username"), p.getString("password")).also { epMode = true }
            "openvpn" -> ovpnToEndpoint(p.getString("profile"), p.getString("username"), p.getString("password")).also { epMode = true }
            "anytls" -> JSONObject().put("type", "anytls").put("tag", "out")
                .put("server", p.getString("server")).put("server_port", p.getInt("port"))
                .put("password", p.getString("password"))
                .put("tls", JSONObject().put("enabled", true).put("server_name", p.getString("sni"))
                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome")))
            else -> p.optJSONObject("outbound")?.takeIf { it.has("type") }?.let { JSONObject(it.toString()).put("tag", "out") }
                ?: throw IllegalArgumentException(proto)
        }
        // The "remote" server resolves through the "out" tag and is the final DNS server. "local"
        // is used for CN domains and for domain resolution at the route level.
        val dns = JSONObject().put("servers", JSONArray()
            .put(JSONObject().put("type", "udp").put("tag", "local").put("server", "223.5.5.5"))
            .put(JSONObject().put("type", "tcp").put("tag", "remote").put("server", "8.8.8.8").put("detour", "out")))
            .put("final", "remote").put("strategy", "ipv4_only")
        // With cn given, CN domain suffixes resolve through "local" instead of through the tunnel.
        if (cn != null) dns.put("rules", JSONArray().put(
            JSONObject().put("domain_suffix", JSONArray(cn.first)).put("server", "local")))
        // Rules apply in order: sniff, hijack DNS, send the listed API domains direct, then the
        // optional CN domain and CIDR rules, and finally reject IPv6. Unmatched traffic goes to
        // "out".
        val route = JSONObject().put("auto_detect_interface", true)
            .put("default_domain_resolver", "local").put("final", "out")
            .put("rules", JSONArray().put(JSONObject().put("action", "sniff"))
                .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                .put(JSONObject().put("domain", JSONArray().put("api.primary.example").put("api.secondary.example"))
                    .put("outbound", "direct"))
                .also { r -> if (cn != null) {
                    // The same CN domain list used for DNS also routes those domains outside the
                    // tunnel.
                    r.put(JSONObject().put("domain_suffix", JSONArray(cn.first)).put("outbound", "direct"))
                    r.put(JSONObject().put("ip_cidr", JSONArray(cn.second)).put("outbound", "direct"))
                } }
                .put(JSONObject().put("ip_version", 6).put("action", "reject")))
        // Ranges in route_exclude_address stay off the tunnel, keeping those local networks
        // reachable.
        val tun = JSONObject().put("type", "tun").put("tag", "tun")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 1400).put("auto_route", true).put("strict_route", true).put("stack", "mixed")
            .put("route_exclude_address", JSONArray().put("10.0.0.0/8").put("192.168.0.0/16"))
        val log = JSONObject().put("level", "info")
        // Without a path no output is set, so nothing is written to a file.
        if (logFile != null) log.put("output", logFile)
        val direct = JSONObject().put("type", "direct").put("tag", "direct")
        // The cache file name includes the current time, so each build produces a distinct path.
        val config = JSONObject().put("log", log).put("dns", dns)
            .put("inbounds", JSONArray().put(tun))
            .put("route", route)
            .put("experimental", JSONObject().put("cache_file", JSONObject()
                .put("path", "cache-${System.currentTimeMillis()}.db")))
        // OpenVPN configs carry the tunnel in "endpoints" and keep only "direct" as an outbound.
        // Other protocols list "out" and "direct" together. Either way the tag "out" matches the
        // route and DNS references above.
        if (epMode) config.put("endpoints", JSONArray().put(out)).put("outbounds", JSONArray().put(direct))
        else config.put("outbounds", JSONArray().put(out).put(direct))
        return config.toString()
    }

    fun ovpnToEndpoint(text: String, username: String, password: String): JSONObject {
        // Captures inline blocks such as <ca>…</ca> with their content trimmed. If a tag repeats,
        // the last block wins.
        val blocks = Regex("<([a-z-]+)>\\s*(.*?)\\s*</\\1>", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
        val directives = mutableMapOf<String, String>()
        // Blocks are removed first, so certificate and key lines are never parsed as directives.
        for (raw in text.replace(Regex("<([a-z-]+)>.*?</\\1>", RegexOption.DOT_MATCHES_ALL), "").lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line[0] == '#' || line[0] == ';') continue
            // The first occurrence of a directive wins. "remote host 1194 udp" stores key "remote"
            // with value "host 1194 udp", and a bare word stores an empty value.
            directives.putIfAbsent(line.substringBefore(' '), line.substringAfter(' ', "").trim())
        }
        // A profile lacking "remote" fails here. remote[0] is the host and remote[1] the port.
        val remote = directives["remote"]!!.split(Regex("\\s+"))
        val proto = directives["proto"] ?: "udp"
        val tls = JSONObject().put("certificate", blocks["ca"])
        blocks["tls-crypt"]?.let { tls.put("control_wrap", JSONObject().put("type", "tls_crypt").put("key", it)) }
        // When both wrapping blocks exist, tls-auth replaces the tls-crypt entry because it is
        // applied second. key-direction defaults to "1".
        blocks["tls-auth"]?.let { tls.put("control_wrap", JSONObject().put("type", "tls_auth").put("key", it).put("direction", directives["key-direction"] ?: "1")) }
        directives["remote-cert-tls"]?.let { tls.put("remote_certificate_tls", it) }
        directives["verify-x509-name"]?.let { v ->
            Regex("\"?((?<=\")[^\"]+|[^\"\\s]+)\"?\\s*(\\S*)").find(v)?.let {
                // Both ""CN=srv" name" and "CN=srv name" yield server name "CN=srv" with type
                // "name". With no second word the type is "subject".
                tls.put("server_name", it.groupValues[1]).put("server_name_type", it.groupValues[2].ifEmpty { "subject" })
            }
        }
        // Keeps only the version, so "1.2 or-highest" gives "1.2".
        directives["tls-version-min"]?.let { tls.put("version_min", it.split(" ")[0]) }
        // Only suites starting with "TLS-" get their dashes replaced, e.g.
        // "TLS-ECDHE-RSA-WITH-AES-128-GCM-SHA256" becomes "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256".
        // Other entries pass through unchanged.
        directives["tls-cipher"]?.let { tls.put("cipher", it.split(":").joinToString(":") { c -> if (c.startsWith("TLS-")) c.replace('-', '_') else c }) }
        directives["ecdh-curve"]?.let { tls.put("groups", it.uppercase()) }
        return JSONObject().put("type", "openvpn-client").put("tag", "out")
            .put("server", remote[0]).put("server_port", remote[1].toInt())
            .put("network", if (proto.startsWith("tcp")) "tcp" else "udp")
            .put("username", username).put("password", password)
            .put("explicit_exit_notify", 2).put("tls", tls)
            .also { o -> directives["cipher"]?.let { o.put("data_ciphers_fallback", it) } }
            .also { o -> directives["data-ciphers"]?.let { o.put("data_ciphers", JSONArray(it.split(":"))) } }
            .also { o -> directives["auth"]?.let { o.put("auth", it) } }
            // OpenVPN 난독화 → sing-box scramble
            .also { o -> directives["scramble"]?.let {
                // "method key" splits at the first space. Without a space, the whole value is the
                // method and the key is empty.
                o.put("scramble", JSONObject().put("method", it.substringBefore(' ')).put("key", it.substringAfter(' ', "")))
            } }
    }
}
