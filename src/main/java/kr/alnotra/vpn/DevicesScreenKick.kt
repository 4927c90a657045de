package kr.alnotra.vpn

import org.json.JSONObject

// 세션의 "id" 로 해당 기기 연결을 끊는다
internal suspend fun kickDevice(token: String, d: JSONObject): String =
    Api.kick(token, d.getString("id"))
