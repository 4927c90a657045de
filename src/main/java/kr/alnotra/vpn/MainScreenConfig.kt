/*
 * Returns the configuration JSON that Api.config yields for the given token.
 */
package kr.alnotra.vpn

import org.json.JSONObject

fun refreshConfig(token: String): JSONObject = Api.config(token)
