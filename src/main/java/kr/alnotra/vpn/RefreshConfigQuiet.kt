package kr.alnotra.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** non-blocking: token으로 설정을 IO 스레드에서 재조회 →
 *  prefs["config"] 갱신 → cfg 상태 반영. 조용한 새로고침 — 로딩 dialog 없음.
 *  조회 실패는 조용히 무시. */
internal fun refreshConfigQuiet(
    scope: CoroutineScope,
    ctx: Context,
    token: String,
    cfgState: MutableState<JSONObject?>
) {
    scope.launch {
        try {
            // Fetch runs on IO; if it throws, neither prefs nor cfgState change, so the old config
            // stays.
            val next = withContext(Dispatchers.IO) { fetchConfig(token) }
            prefs(ctx).edit().putString("config", next.toString()).apply()
            // Set only after the prefs write, so saved and shown config match.
            cfgState.value = next
        } catch (e: Exception) {
            // 실패 시 기존 설정 유지
        }
    }
}
