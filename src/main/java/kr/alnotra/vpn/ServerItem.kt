package kr.alnotra.vpn

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** 서버 목록의 한 줄 — /config의 서버 JSON(servers, legacy_servers)에서 읽는다. */
class ServerItem(val json: JSONObject, val legacy: Boolean) {
    val name: String = json.optString("name")
    val host: String = json.optString("host").ifEmpty { json.optString("ip") }
    val title: String = json.optString("title").ifEmpty { name }
    val sub: String = json.optString("sub")
    val country: String? = json.optString("country").ifEmpty { null }
    // (한국어 등급 라벨, 색) — 서버는 good/normal/busy/offline 키를 보낸다.
    val level: Pair<String, Color>? = json.optString("level").let { k ->
        UiCfg.LEVEL_KO.entries.firstOrNull { it.value == k }?.let { it.key to UiCfg.levelColor(k, LEVEL_COLORS.getValue(k)) }
    }
    val chips: List<Chip> = json.optJSONArray("chips")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Chip(it.optString("text"), hexColor(it.optString("bg"), 0xFFEFF6FF), hexColor(it.optString("fg"), 0xFF1E40AF),
                hexColor(it.optString("bd"), 0xFFBFDBFE))
        }
    } ?: emptyList()

    private companion object {
        val LEVEL_COLORS = mapOf("good" to Brand.green, "normal" to Brand.blue, "busy" to Brand.amber, "offline" to Brand.gray)
    }
}
