/*
 * Waits at most 3000 ms for fetchConfigOnIo, giving null on timeout or failure.
 */
package kr.alnotra.vpn

import org.json.JSONObject

internal suspend fun fetchConfigWithTimeout(token: String): JSONObject? =
    kotlinx.coroutines.withTimeoutOrNull(3_000) { fetchConfigOnIo(token) }
