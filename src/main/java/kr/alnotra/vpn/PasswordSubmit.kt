/*
 * Submits a password change built from two Compose state holders.
 */
package kr.alnotra.vpn

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reads both states once at call time, so later edits don't affect the request.
 */
internal suspend fun passwordSubmit(token: String, curState: MutableState<String>, newState: MutableState<String>): JSONObject =
    Api.changePassword(
                                                        token,
                                                        curState.value,
                                                        newState.value
                                                    )
