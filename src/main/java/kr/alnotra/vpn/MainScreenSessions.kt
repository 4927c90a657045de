/*
 * Returns the sessions JSON that Api.sessions yields for the given token.
 */
package kr.alnotra.vpn

import org.json.JSONObject

fun otherDeviceSessions(token: String): JSONObject = Api.sessions(token, "")
