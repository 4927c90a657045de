/*
 * Keeps one UI config JSON object in memory, read once from the "nuri" preferences and replaced by
 * update, which also saves it. Each getter reads one section and returns the caller's default when
 * the config, section or key is missing or the value fails its check.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** UI config JSON, cached in shared preferences for offline use. */
object UiCfg {
    @Volatile private var config: JSONObject? = null
    @Volatile private var loaded = false

    /**
     * Only the first call reads storage, so a config set by update is not overwritten later.
     */
    fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        config = try {
            ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE).getString("ui_cfg", null)
                ?.let { JSONObject(it) }
        } catch (_: Exception) { null }
    }

    fun update(ctx: Context, o: JSONObject?) {
        // Compares the serialized forms, so null matches null and identical JSON skips both the
        // assignment and the write.
        if ((o?.toString() ?: "") == (config?.toString() ?: "")) return  // unchanged → skip disk write
        config = o
        ctx.getSharedPreferences("nuri", Context.MODE_PRIVATE).edit().apply {
            if (o == null) remove("ui_cfg") else putString("ui_cfg", o.toString())
        }.apply()
    }

    private fun sec(name: String): JSONObject? = config?.optJSONObject(name)

    fun str(ko: String, lang: String): String? = sec("strings")?.optJSONObject(ko)?.optString(lang)?.takeIf { it.isNotEmpty() }

    fun int(section: String, key: String, def: Int): Int {
        val s = sec(section) ?: return def
        // Only positive values are used, so {"timeout": 0} with def 30 returns 30.
        return if (s.has(key)) s.optInt(key, def).takeIf { it > 0 } ?: def else def
    }

    /**
     * Features are on by default: a missing section or key returns true.
     */
    fun on(key: String): Boolean { val s = sec("features") ?: return true; return if (s.has(key)) s.optBoolean(key, true) else true }

    fun link(key: String, def: String): String = sec("links")?.optString(key)?.takeIf { it.startsWith("https://") } ?: def

    fun urls(section: String, def: List<String>): List<String> {
        val a = config?.optJSONArray(section) ?: return def
        // Non-https entries are dropped, and an empty result gives the default list.
        val list = (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("https://") }
        return list.ifEmpty { def }
    }

    fun sites(def: List<Pair<String, String>>): List<Pair<String, String>> {
        val s = sec("site_checks") ?: return def
        val list = s.keys().asSequence().mapNotNull { k -> val u = s.optString(k); if (u.startsWith("https://")) k to u else null }.toList()
        return list.ifEmpty { def }
    }

    val LEVEL_KO = mapOf("쾌적" to "good", "원활" to "normal", "바쁨" to "busy", "점검 중" to "offline")

    fun levelColor(key: String, def: Color): Color {
        val h = sec("levels")?.optJSONObject(key)?.optString("fg") ?: return def
        return hex(h) ?: def
    }

    fun levelLabel(defKo: String): String {
        val key = LEVEL_KO[defKo]
        val v = key?.let { sec("levels")?.optJSONObject(it) }
        // Tries the current language, then "ko", then L.t of the Korean label, which also covers
        // labels missing from LEVEL_KO.
        return v?.optString(L.lang.value)?.takeIf { it.isNotEmpty() }
            ?: v?.optString("ko")?.takeIf { it.isNotEmpty() && L.lang.value == "ko" }
            ?: defKo.let { L.t(it) }
    }

    fun hex(h: String): Color? = try {
        // Accepts only "#RRGGBB" and forces full opacity, so "#1A2B3C" becomes 0xFF1A2B3C. Any
        // other input gives null.
        if (h.length == 7 && h.startsWith("#")) Color(0xFF000000L or h.substring(1).toLong(16)) else null
    } catch (_: Exception) { null }
}
