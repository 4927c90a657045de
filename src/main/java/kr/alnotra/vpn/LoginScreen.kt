/*
 * Draws the sign-in screen and holds its state. LoginScreen fills its fields from SavedLogin and
 * shows any message left by Api.takeSessionLost. The password field's Go key and the button both
 * launch loginSubmit with those same state holders. busyState blocks a second submit, while
 * loadingState drives the spinner and the button's disabled state. openGuide and openSite open
 * outside pages through ACTION_VIEW with a new-task flag and drop any error.
 */
package kr.alnotra.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Opens the update guide page; failures are ignored.
private fun openGuide(context: Context, info: Updater.Info) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. If no app can open the
    // guide address, startActivity throws, and the catch drops the exception.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(info.guide))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
    }
}

// Opens the service's site from the config's links; failures are ignored.
fun openSite(context: Context) {
    try {
        // The address comes from UiCfg.link under the key site. If no app can open it, the
        // exception is dropped.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(UiCfg.link("site", "")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
    }
}

/**
 * Login form. Fields start from SavedLogin; loginSubmit calls onDone with the token after a
 * successful attempt, and puts a failure's message in the screen's message box.
 */
@Composable
fun LoginScreen(ctx: Context, onDone: (String) -> Unit) {
    // The fields are filled once from SavedLogin. remember keeps them across recompositions, so
    // later changes to the saved values do not reach a screen that is already open.
    val userState = remember { mutableStateOf(SavedLogin.user(ctx)) }
    // The saved password is only prefilled while "remember" is on; otherwise the field starts
    // empty even if a user name was kept.
    val passState = remember { mutableStateOf(if (SavedLogin.enabled(ctx)) SavedLogin.pass(ctx) else "") }
    val loadingState = remember { mutableStateOf(false) }
    // The checkbox starts from the saved flag, and loginSubmit receives this state along with the
    // fields.
    val rememberState = remember { mutableStateOf(SavedLogin.enabled(ctx)) }
    // 세션이 끊겼을 때 남겨진 안내 메시지 (없으면 빈 문자열)
    val messageState = remember { mutableStateOf(Api.takeSessionLost() ?: "") }
    // Separate from loadingState because the IME Go action ignores the button's enabled flag. This
    // flag is what stops the keyboard and the button from starting two logins at once.
    val busyState = remember { mutableStateOf(false) }
    // This scope runs on the composition's dispatcher, so the state writes after loginSubmit
    // happen on the UI thread.
    val scope = rememberCoroutineScope()
    // Modifier order matters here. The background is drawn before the system bar padding, so the
    // gradient extends under both bars. The 24dp padding comes after verticalScroll, so it scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.headerBrush)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(56.dp))
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(22.dp)),
        )
        Spacer(Modifier.height(16.dp))
        // The title lines go through L.t, but the form's heading, subtitle, labels and hints below
        // are fixed literals that don't follow the language setting.
        Text(L.t("누리 VPN"), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(L.t("(누리차이나 VPN)"), color = Color(0xCCFFFFFF), fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text(L.t("중국에서도 빠르고 안정적인 연결"), color = Color(0xCCFFFFFF), fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))

        // Capped at 420dp so the card does not stretch across tablets or landscape screens.
        SectionCard(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
        ) {
            // A null from takeSessionLost was mapped to "", so an empty string means no banner.
            if (messageState.value.isNotEmpty()) {
                // The rounded warning background is drawn first, and the text is padded inside it.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Brand.warnBg, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    Text(messageState.value, color = Brand.warnText, fontSize = 12.sp, lineHeight = 17.sp)
                }
                Spacer(Modifier.height(14.dp))
            }
            Text("로그인", color = Color(0xFF1A1A1A), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(4.dp))
            Text("한빛넷 계정으로 접속하세요.", color = Color(0xFF888888), fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            Text("아이디", fontSize = 12.sp, color = Color(0xFF8E8E93))
            // The user field sets no keyboard actions, so only the password field's Go key submits
            // from the keyboard.
            BasicTextField(
                value = userState.value,
                onValueChange = { userState.value = it },
                singleLine = true,
                textStyle = TextStyle(color = Color(0xFF1A1A1A), fontSize = 16.sp),
                cursorBrush = SolidColor(Brand.green),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .background(Color(0xFFF5F5F7), RoundedCornerShape(10.dp))
                    .padding(14.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder and the field share one Box. The hint sits under the
                        // input and only shows while the value is empty.
                        if (userState.value.isEmpty()) Text("이메일 또는 사용자명", color = Color(0xFFBBBBBB), fontSize = 16.sp)
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(12.dp))
            Text("비밀번호", fontSize = 12.sp, color = Color(0xFF8E8E93))
            // The Go key here is the keyboard path to the same login the button starts.
            BasicTextField(
                value = passState.value,
                onValueChange = { passState.value = it },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                textStyle = TextStyle(color = Color(0xFF1A1A1A), fontSize = 16.sp),
                cursorBrush = SolidColor(Brand.green),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    if (!busyState.value) {
                        // Both flags are set before launching, so a second Go press arriving
                        // before the coroutine runs is rejected.
                        busyState.value = true
                        // loadingState also disables the button and shows the spinner while the
                        // request runs.
                        loadingState.value = true
                        // This scope is cancelled when the screen leaves composition. A login
                        // still running then never resets the flags and never calls onDone.
                        scope.launch {
                            // busyState is handed to loginSubmit, while loadingState is cleared
                            // here after it returns, so the two flags are reset in different
                            // places.
                            loginSubmit(ctx, onDone, userState, passState, rememberState, messageState, busyState)
                            loadingState.value = false
                        }
                    }
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .background(Color(0xFFF5F5F7), RoundedCornerShape(10.dp))
                    .padding(14.dp),
                decorationBox = { inner ->
                    Box {
                        // This uses the same placeholder pattern as the user field, so the hint
                        // disappears once any character is typed.
                        if (passState.value.isEmpty()) Text("비밀번호", color = Color(0xFFBBBBBB), fontSize = 16.sp)
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(10.dp))
            // Tapping the label row and tapping the checkbox both change the same rememberState.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable { rememberState.value = !rememberState.value },
            ) {
                Checkbox(
                    checked = rememberState.value,
                    onCheckedChange = { rememberState.value = it },
                    colors = CheckboxDefaults.colors(checkedColor = Brand.green, uncheckedColor = Brand.cardBorder),
                )
                Text("로그인 정보 기억", color = Color(0xFF8E8E93), fontSize = 13.sp)
            }
            // The spinner sits between the checkbox and the button and shows only while
            // loadingState is true.
            if (loadingState.value) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Brand.green)
                }
                Spacer(Modifier.height(8.dp))
            }
            // The button repeats the Go handler's steps: it checks busy, sets both flags, then
            // runs loginSubmit in the same scope.
            Button(
                onClick = {
                    if (busyState.value) return@Button
                    busyState.value = true
                    loadingState.value = true
                    scope.launch {
                        loginSubmit(ctx, onDone, userState, passState, rememberState, messageState, busyState)
                        loadingState.value = false
                    }
                },
                enabled = !loadingState.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.green, disabledContainerColor = Brand.green.copy(alpha = 0.7f)),
            ) { Text("로그인", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color.White) }
        }
        Spacer(Modifier.height(16.dp))
        // The version label sits outside the card, at the bottom of the scrolling column.
        Text(Api.VERSION_LABEL, color = Color(0x88FFFFFF), fontSize = 12.sp)
    }
}
