/*
 * Fetches the config JSON for a token with the same Api.config call as doConnectFetchConfig.
 */
package kr.alnotra.vpn

import org.json.JSONObject

suspend fun fetchConfig(token: String): JSONObject = Api.config(token)
