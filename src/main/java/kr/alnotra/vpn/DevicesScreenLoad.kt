package kr.alnotra.vpn

import org.json.JSONObject

// 현재 기기(mine)를 기준으로 세션 목록을 불러온다
internal suspend fun loadSessions(token: String, mine: String): JSONObject =
    Api.sessions(token, mine)
