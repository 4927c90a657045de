/*
 * Suspends to fetch the connection config JSON for a token through Api.config.
 */
package kr.alnotra.vpn

import org.json.JSONObject

suspend fun doConnectFetchConfig(token: String): JSONObject = Api.config(token)
