/*
 * Stores a per-server penalty as an expiry time in the "nuri" preferences. add sets the expiry to
 * Penalty.MS from now, and active reports whether that time is still ahead. Both do nothing while
 * UiCfg "site_penalty" is off.
 */
package kr.alnotra.vpn

object SrvPenalty {
    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences("nuri", android.content.Context.MODE_PRIVATE)

    fun active(ctx: android.content.Context, server: String): Boolean {
        if (!UiCfg.on("site_penalty")) return false
        // A missing key reads as 0, so the penalty is inactive.
        return prefs(ctx).getLong("srvpen_$server", 0L) > System.currentTimeMillis()
    }

    fun add(ctx: android.content.Context, server: String) {
        if (!UiCfg.on("site_penalty")) return
        prefs(ctx).edit().putLong("srvpen_$server", System.currentTimeMillis() + Penalty.MS).apply()
    }

    /** 공백 구분 `이름:결과` 항목 중 일부만 ok로 시작하는가. */
    fun partial(result: String): Boolean {
        // "a:ok b:fail" gives [ok, fail] and true. "a:ok b:ok" gives false. Tokens without a colon
        // are ignored.
        val outs = result.split(" ").filter { ":" in it }.map { it.substringAfter(":") }
        if (outs.isEmpty() || !outs.any { it.startsWith("ok") } || outs.all { it.startsWith("ok") }) return false
        return true
    }
}
