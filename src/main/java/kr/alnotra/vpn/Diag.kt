/*
 * Builds a diagnostic text report and sends it. The report holds the app version, device and VPN
 * state, this process's recent logcat and the tail of box.log. collect gathers everything into one
 * StringBuilder, replaces password and auth values, and then runs mask over the whole text, so
 * every section, including the reason line, has its addresses masked. send wraps collect and
 * returns a user-facing message for both success and failure instead of throwing.
 */
package kr.alnotra.vpn

import android.content.Context
import android.net.VpnManager
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 진단 수집·전송. 주소(IP/호스트) 마스킹, 비밀번호/인증 값 제거.
 */
object Diag {

    /**
     * The domain branch only matches names whose last label is one of the listed suffixes, so a
     * hostname under any other suffix passes through unchanged.
     */
    private val ADDR = Regex(
        "\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b" +                 // IPv4
        "|\\[[0-9a-fA-F:]{3,}\\]" +                           // [IPv6]
        "|(?:[0-9a-fA-F]{1,4}:){3,}[0-9a-fA-F]{0,4}" +        // 전체 IPv6
        "|[0-9a-fA-F]{1,4}::[0-9a-fA-F:]*" +                  // 축약 IPv6(::)
        "|\\b(?:[a-zA-Z0-9-]+\\.)+(?:com|net|org|io|co|cn|kr|jp|us|uk|de|tv|me|app|dev|ai|gg|xyz|info|cc|hk|tw|ru|edu|gov)\\b") // 도메인

    fun mask(s: String): String = ADDR.replace(s) { m ->
        // 서비스 도메인은 보존
        if (m.value.endsWith("service.example") || m.value.endsWith("service-intl.example") ||
            m.value.endsWith("gstatic.com")) m.value else "[주소]"
    }

    /** 상태 + 기기정보 + logcat + box.log 를 모아 마스킹한 텍스트 생성 */
    fun collect(ctx: Context, reason: String): String {
        val sb = StringBuilder()
        sb.appendLine("이유: $reason")
        sb.appendLine("시각: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(Date()))
        sb.appendLine("앱: ${Api.VERSION_LABEL} · 기기: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        // IkeEvents.last is written by the broadcast receiver and stays empty until an IKEv2 error
        // broadcast has arrived in this process.
        sb.appendLine("상태: ${VpnState.status.value} · 오류: ${VpnState.error.value} · IKEv2 마지막 알림: ${IkeEvents.last}")
        // IKEv2 프로필 상태 (Android 13+, 진단용): state/alwaysOn/lockdown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // The state is null when no profile is provisioned, so the line then prints "null"
                // for all three fields.
                val st = ctx.getSystemService(VpnManager::class.java).provisionedVpnProfileState
                sb.appendLine("IKEv2 프로필 상태: ${st?.state} · 항상 켜기 ${st?.isAlwaysOn} · 잠금 ${st?.isLockdownEnabled}")
            } catch (e: Exception) { sb.appendLine("IKEv2 프로필 상태 못 읽음: $e") }
        }
        sb.appendLine("── 앱 기록 (logcat) ──")
        try {
            // -d dumps the buffer and exits, -t 800 keeps the last 800 lines, and --pid limits the
            // output to this app's own process.
            val proc = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "time", "-t", "800",
                    "--pid=${android.os.Process.myPid()}"))
            // Only the last 40000 characters are kept, so a verbose log cannot make the report
            // unbounded.
            sb.append(proc.inputStream.bufferedReader().use { it.readText() }.takeLast(40000))
            proc.destroy()
        } catch (e: Exception) { sb.appendLine("logcat 못 읽음: $e") }
        // 연결 엔진 로그 파일(box.log): 마지막 80줄
        val boxLog = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "box.log")
        // box.log is looked for in the external files dir, or in the internal one when that dir is
        // null; if the file is missing, the whole section is left out.
        if (boxLog.exists()) {
            sb.appendLine("── 연결 엔진 기록 (box.log) ──")
            boxLog.readLines().takeLast(80).forEach { sb.appendLine(it) }
        }
        // Credential removal runs before masking; for example `"auth": "xyz"` becomes `auth=***`,
        // and $1 keeps the key's original case because the match ignores case.
        return mask(sb.toString().let {
            // 비밀번호/인증 값 패턴 제거
            it.replace(Regex("(password|auth|AuthPassword)[\"=: ]+[^\\s\",]+",
                RegexOption.IGNORE_CASE), "$1=***")
        })
    }

    /** 진단 전송. 결과 메시지(사용자 문구) 반환 */
    fun send(ctx: Context, token: String, reason: String): String {
        return try {
            // The reason is masked on its own for the first argument, while collect masks its own
            // output.
            Api.diag(token, mask(reason), collect(ctx, reason))
            L.t("보냈습니다. 고맙습니다")
        } catch (e: Exception) {
            // Any failure, including one thrown inside collect, becomes a message that carries the
            // exception text.
            L.t("보내지 못했습니다 ({0})", e.message)
        }
    }
}
