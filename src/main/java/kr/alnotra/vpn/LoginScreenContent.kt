/*
 * Draws a login form body inside the caller's layout from state holders the caller owns, and picks
 * the best server for automatic mode. LoginScreenContent binds those holders to its fields and
 * passes them unchanged to loginSubmit, which reports back through them. bestServer ranks servers
 * by ping plus a penalty taken from each server's level label.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Login form: id and password fields, the "save" checkbox, the login button and the error line.
@Composable
private fun LoginScreenContent(
    scope: CoroutineScope,
    ctx: Context,
    onDone: (String) -> Unit,
    idState: MutableState<String>,
    passwordState: MutableState<String>,
    showPasswordState: MutableState<Boolean>,
    saveLoginState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // Delegating with by makes every local read and write go straight to the caller's
    // MutableState, so the assignments in the lambdas below update the shared holders.
    var id by idState
    var password by passwordState
    var showPassword by showPasswordState
    var saveLogin by saveLoginState
    var loading by loadingState
    var error by errorState

    Text(
        L.t("누리차이나 아이디로 로그인"),
        color = Brand.text,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(12.dp))
    // Leading and trailing spaces are stripped on every keystroke, which also means a space typed
    // at the end of the text is removed at once.
    OutlinedTextField(
        value = id,
        onValueChange = { id = it.trim() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        label = { Text(L.t("아이디")) },
    )
    Spacer(Modifier.height(8.dp))
    // The password is kept untrimmed, and the trailing button only swaps the visual
    // transformation.
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        label = { Text(L.t("비밀번호")) },
        visualTransformation = if (showPassword) VisualTransformation.None
            else PasswordVisualTransformation(),
        trailingIcon = {
            TextButton(onClick = { showPassword = !showPassword }) {
                Text(
                    if (showPassword) L.t("숨기기") else L.t("보기"),
                    fontSize = 13.sp,
                )
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )

    // Tapping anywhere on the row toggles the checkbox, not just the box itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { saveLogin = !saveLogin },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Checkbox(checked = saveLogin, onCheckedChange = { saveLogin = it })
        Text(L.t("아이디·비밀번호 저장"), color = Brand.text, fontSize = 14.sp)
    }

    Spacer(Modifier.height(8.dp))

    // Disabled while a request is in flight, so repeated taps cannot start parallel logins.
    val canSubmit = !loading && id.isNotEmpty() && password.isNotEmpty()
    // error is cleared before the launch, so an old message disappears while the new attempt runs.
    Button(
        enabled = canSubmit,
        onClick = {
            loading = true
            error = ""
            scope.launch {
                // loginSubmit stores the token and SavedLogin, calls onDone, puts a failure's
                // message in error and clears loading either way.
                loginSubmit(ctx, onDone, idState, passwordState, saveLoginState, errorState, loadingState)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(
            if (loading) L.t("확인 중…") else L.t("로그인"),
            fontSize = 16.sp,
        )
    }
    // The error line takes no space while the message is empty.
    if (error.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(error, color = Brand.red, fontSize = 13.sp)
    }
}

// Skips busy or maintenance servers unless none remain, then picks the lowest ping plus level penalty.
fun bestServer(list: List<ServerItem>, pings: Map<String, Int>): ServerItem? {
    // Levels are compared by the pair's first element, and a server with a null level passes the
    // filter.
    val usable = list.filter { it.level?.first != "바쁨" && it.level?.first != "점검 중" }
    // If every server is busy or under maintenance, the full list is used so a server is still
    // returned. The result is null only for an empty list.
    val pool = usable.ifEmpty { list }
    // An unpinged server scores at least 9999, so it loses to any pinged server with a ping below
    // 9949. On equal scores, the earlier server in the list wins.
    return pool.minByOrNull { s ->
        val ping = pings[s.host] ?: 9999
        // Example: a server labelled 원활 with ping 120 scores 170, and a null-level server with
        // ping 150 scores 180. A server with any other label and ping 160 scores 160 and beats
        // both.
        val levelPenalty = when (s.level?.first) {
            "원활" -> 50; null -> 30
            else -> 0
        }
        ping + levelPenalty
    }
}
