/*
 * Runs fetchConfigFresh on the IO dispatcher and turns any thrown Exception into null.
 */
package kr.alnotra.vpn

import org.json.JSONObject

internal suspend fun fetchConfigOnIo(token: String): JSONObject? =
    try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { fetchConfigFresh(token) } } catch (e: Exception) { null }
