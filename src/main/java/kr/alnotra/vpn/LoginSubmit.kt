/*
 * Runs one login attempt: it calls Api.login on the IO dispatcher, stores the token and username
 * in prefs, saves the credentials, then passes the token to onDone, or on failure writes an error
 * into msg.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginSubmit(
    ctx: Context,
    onDone: (String) -> Unit,
    user: MutableState<String>,
    pass: MutableState<String>,
    keep: MutableState<Boolean>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val j = withContext(Dispatchers.IO) { Api.login(ctx, user.value, pass.value) }
        val token = j.getString("token")
        prefs(ctx).edit()
            .putString("token", token).putString("username", user.value)
            .putBoolean("reset_on_login", true).apply()
        SavedLogin.save(ctx, user.value, pass.value, keep.value)
        // Only a FAILED status is reset to IDLE, so any other status is left as it is.
        if (VpnState.status.value == VpnState.Status.FAILED) VpnState.set(VpnState.Status.IDLE)
        VpnState.tooMany.value = false
        onDone(token)
    } catch (e: Exception) {
        msg.value = e.message ?: L.t("로그인 실패")
        // Matches the wrong-password message in Korean, English and Chinese to add a hint about
        // recently changed passwords.
        if (msg.value.contains("비밀번호가 맞지") || msg.value.contains("Incorrect ID or password") || msg.value.contains("账号或密码错误")) {
            msg.value += "\n" + L.t("최근 비밀번호를 바꿨다면 새 비밀번호를 입력해 주세요.")
        }
    }
    // This is reached after success and after any caught exception, so busy clears on both paths.
    busy.value = false
}
