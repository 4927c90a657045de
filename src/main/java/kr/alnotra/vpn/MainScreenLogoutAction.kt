/*
 * Captures the arguments for logout and returns a no-argument callback that calls logout each time
 * it is invoked.
 */
package kr.alnotra.vpn

import kotlinx.coroutines.CoroutineScope

fun mainScreenLogoutAction(
    connector: Connector,
    scope: CoroutineScope,
    onLogout: () -> Unit,
    token: String,
): () -> Unit = {
    logout(connector, scope, onLogout, token)
}
