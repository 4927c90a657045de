package kr.alnotra.vpn

/**
 * Does not switch dispatchers, so Api.logout runs on the caller's thread.
 */
fun logoutSession(token: String) {
    Api.logout(token)
}
