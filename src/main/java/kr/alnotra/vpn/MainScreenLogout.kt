package kr.alnotra.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Does not switch dispatchers, so Api.logout runs on the caller's thread.
 */
fun logoutSession(token: String) {
    Api.logout(token)
}

/** 로그아웃: 터널과 세션 보고를 끝내고 서버 세션을 폐기한 뒤 onLogout(앱이 설정을 정리). */
fun logout(connector: Connector, scope: CoroutineScope, onLogout: () -> Unit, token: String) {
    connector.endSession("로그아웃")
    connector.stopAll()
    VpnState.set(VpnState.Status.IDLE)
    scope.launch {
        withContext(Dispatchers.IO) { logoutSession(token) }
        onLogout()
    }
}
