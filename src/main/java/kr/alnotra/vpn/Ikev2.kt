/*
 * Provisions, starts, stops and reports on a platform-managed IKEv2 VPN profile built from the
 * "ikev2" object of a server JSON. prepare must run first. It prefers an IP-addressed EAP-MSCHAPv2
 * profile on Android 13+, falls back to a hostname profile with username and password, and returns
 * the consent Intent the caller must launch. start, stop and stateText then act on whichever
 * profile was provisioned last. Every entry point except stateText returns early on devices older
 * than Android 11.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import android.net.Ikev2VpnProfile
import android.net.VpnManager
import android.net.eap.EapSessionConfig
import android.net.ipsec.ike.ChildSaProposal
import android.net.ipsec.ike.IkeFqdnIdentification
import android.net.ipsec.ike.IkeKeyIdIdentification
import android.net.ipsec.ike.IkeSaProposal
import android.net.ipsec.ike.IkeSessionParams
import android.net.ipsec.ike.IkeTunnelConnectionParams
import android.net.ipsec.ike.TunnelModeChildSessionParams
import android.os.Build
import android.system.OsConstants
import android.util.Log
import org.json.JSONObject

/**
 * Android 네이티브 IKEv2/IPsec 터널.
 * 프로파일 생성·시작·중지·상태 조회를 담당한다.
 */
object Ikev2 {

    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /** VPN 권한 요청이 필요하면 그 Intent를, 아니면 null */
    fun prepare(ctx: Context, server: JSONObject): Intent? {
        if (!supported()) return null
        // getJSONObject and getString throw when a key is missing, and prepare does not catch
        // that, so the caller gets the exception.
        val s = server.getJSONObject("ikev2")
        // Android 13+ : IP가 있으면 IP로 접속하고 인증서 이름(FQDN)으로 서버를 확인한다.
        // 실패하면 서버 이름 방식으로 만든다.
        val ikev2ip = s.optString("ip")
        // byIp is tried only on Android 13+ and only when an IP is given; any exception it throws
        // is logged and turned into null, so the hostname profile is built instead.
        val profile: Ikev2VpnProfile? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ikev2ip.isNotEmpty()) {
            try { byIp(s, ikev2ip) } catch (e: Exception) {
                Log.w("VpnIke", "IP 방식 실패 → 이름 방식: $e"); null
            }
        } else null
        // The fallback profile connects to the server name itself, uses the username as its
        // identity and passes no CA certificate.
        val prof = profile ?: Ikev2VpnProfile.Builder(
            s.getString("server"), s.getString("username"))
            .setAuthUsernamePassword(s.getString("username"), s.getString("password"), null)
            .setBypassable(false)
            .setMaxMtu(1350)
            .build()
        // The returned Intent is the user's VPN consent screen, or null when consent has already
        // been given.
        return ctx.getSystemService(VpnManager::class.java).provisionVpnProfile(prof)
    }


    /**
     * IP 방식: IP로 접속하고, 서버 신원은 인증서 이름(FQDN)으로, 로그인은 EAP-MSCHAPv2로 한다.
     */
    private fun byIp(s: JSONObject, ip: String): Ikev2VpnProfile {
        // The server name is used only as the expected remote identity, while the connection
        // itself goes to the IP.
        val serverName = s.getString("server")      // FQDN: 인증서 이름/Remote ID
        val user = s.getString("username")
        val enc = 12 // AES-CBC
        // The local helper builds a proposal with exactly one algorithm of each kind, so the three
        // proposals below differ only in key length, integrity and PRF.
        fun ike(encAlg: Int, keyLen: Int, integAlg: Int, prf: Int, dhGroup: Int) = IkeSaProposal.Builder()
            .addEncryptionAlgorithm(encAlg, keyLen)
            .addIntegrityAlgorithm(integAlg).addPseudorandomFunction(prf).addDhGroup(dhGroup).build()
        // The EAP identity and the MSCHAPv2 user are both taken from the same username string.
        val eap = EapSessionConfig.Builder()
            .setEapIdentity(user.toByteArray(Charsets.UTF_8))
            .setEapMsChapV2Config(user, s.getString("password")).build()
        // Proposals are offered in the order they are added, which gives the preference order
        // noted beside each one.
        val params = IkeSessionParams.Builder()
            .setServerHostname(ip)
            .setRemoteIdentification(IkeFqdnIdentification(serverName))
            .setLocalIdentification(IkeKeyIdIdentification(user.toByteArray(Charsets.UTF_8)))
            .setAuthEap(null /*ServerCaCert*/, eap)
            // 1순위: AES-CBC-256 / HMAC-SHA2-256-128 / PRF HMAC-SHA2-256 / DH 14(2048)
            .addIkeSaProposal(ike(enc, 256, 12, 5, 14))
            // 2순위: AES-CBC-256 / HMAC-SHA1-96 / PRF HMAC-SHA1 / DH 14(2048)
            .addIkeSaProposal(ike(enc, 256, 2, 2, 14))
            // 3순위: AES-CBC-128 / HMAC-SHA2-256-128 / PRF HMAC-SHA2-256 / DH 14(2048)
            .addIkeSaProposal(ike(enc, 128, 12, 5, 14))
            .addIkeOption(IkeSessionParams.IKE_OPTION_MOBIKE)
            .build()
        // Only an IPv4 internal address and IPv4 DNS are requested, so the tunnel gets no IPv6
        // configuration from the server.
        val child = TunnelModeChildSessionParams.Builder()
            .addChildSaProposal(ChildSaProposal.Builder()
                .addEncryptionAlgorithm(enc, 256).addIntegrityAlgorithm(12).build()) // AES-CBC-256 + HMAC-SHA2-256-128
            .addChildSaProposal(ChildSaProposal.Builder()
                .addEncryptionAlgorithm(20, 256)
                .build()) // AES-GCM-16 256
            .addChildSaProposal(ChildSaProposal.Builder()
                .addEncryptionAlgorithm(enc, 256)
                .addIntegrityAlgorithm(2)
                .build()) // AES-CBC-256 + HMAC-SHA1-96
            .addInternalAddressRequest(OsConstants.AF_INET)
            .addInternalDnsServerRequest(OsConstants.AF_INET)
            .build()
        // This logs the IP and the server name but never the password.
        Log.i("VpnIke", "IP 방식 $ip (인증서 이름 $serverName)")
        // Both profile paths use the same non-bypassable setting and 1350 MTU, so they differ only
        // in how they connect and authenticate.
        return Ikev2VpnProfile.Builder(IkeTunnelConnectionParams(params, child))
            .setBypassable(false)
            .setMaxMtu(1350)
            .build()
    }

    /** 프로파일에 따라 터널 시작 (최초 1회는 사용자가 VPN 연결 허용 필요) */
    fun start(ctx: Context) {
        // start does nothing on unsupported devices, and every exception below is logged and
        // swallowed, so the caller cannot tell whether the tunnel started.
        if (!supported()) return
        try {
            val svc = ctx.getSystemService(VpnManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13+ the session variant is used because it returns a session key,
                // which is logged.
                val h = svc.startProvisionedVpnProfileSession()
                Log.i("VpnIke", "start session $h")
            } else svc.startProvisionedVpnProfile()
        } catch (e: Exception) { Log.w("VpnIke", "start 실패: $e") }
    }

    /**
     * This returns "-" before Android 13 and "state=null" when no profile is provisioned; read
     * failures come back as text, not as exceptions.
     */
    fun stateText(ctx: Context): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            val st = ctx.getSystemService(VpnManager::class.java).provisionedVpnProfileState
            st?.let { "state=${it.state} alwaysOn=${it.isAlwaysOn} lockdown=${it.isLockdownEnabled}" } ?: "state=null"
        } catch (e: Exception) { "state 오류 $e" }
    } else "-"

    fun stop(ctx: Context) {
        if (!supported()) return
        try {
            // Any exception, for example when no profile exists, is ignored silently.
            ctx.getSystemService(VpnManager::class.java).stopProvisionedVpnProfile()
        } catch (_: Exception) {}
    }
}
