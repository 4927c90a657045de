/*
 * Signs in, loses the session and signs out against the ApiServer from StandIn. signIn is shared
 * by other UI tests in the package. The session checks go through Api directly: which 401 latches
 * session loss, what the latch keeps, and that takeSessionLost hands the message out once. Saved
 * credentials are read back through SavedLogin and the token through prefs.
 */
package kr.alnotra.vpn

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Fills the login form (prefs "lang" = "ko") and presses 로그인; with keep, ticks "로그인 정보 기억" first. */
fun ComposeTestRule.signIn(user: String, pass: String, keep: Boolean = false) {
    // Relies on order: the first text field is the user name, the second the password.
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextReplacement(user)
    fields[1].performTextReplacement(pass)
    if (keep) onNodeWithText("로그인 정보 기억").performScrollTo().performClick()
    // hasText is an exact match and hasClickAction narrows it to the button, not other text
    // reading "로그인".
    onNode(hasText("로그인") and hasClickAction()).performScrollTo().performClick()
}

/** Sign in, session loss, sign out, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val ctx get() = compose.activity

    /** Wrong password (keyboard Go): the server's message and the hint; right one (button): the list; sign-out
     *  (settings, confirm) ends the token on the server and returns to the form with the user name kept and,
     *  unasked, no password. */
    @Test fun signInAndOut() {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("demo")
        fields[1].performTextReplacement("wrong")
        // The keyboard's action submits the form with no button press.
        fields[1].performImeAction()
        compose.waitText("아이디 또는 비밀번호가 맞지 않습니다.")
        compose.waitText("최근 비밀번호를 바꿨다면 새 비밀번호를 입력해 주세요.")
        compose.signIn("demo", "demo1234")
        compose.waitText("홍콩 1")
        val token = prefs(ctx).getString("token", null)!!
        compose.onNodeWithContentDescription("설정").performClick()
        compose.onNodeWithText("로그아웃").performScrollTo().performClick()
        // hasAnyAncestor(isDialog()) picks the confirm button, not the settings entry of the same
        // text.
        compose.onNode(hasText("로그아웃") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitText("로그인 정보 기억")
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText("demo"))
        // The server records why the token ended.
        assertEquals("logout", standIn.api.tokens.getValue(token).revoked)
        // The password is cleared and the token removed.
        assertEquals("" to null, SavedLogin.pass(ctx) to prefs(ctx).getString("token", null))
    }

    /** A token the server revoked: the next call with it (refresh) brings back the form with the server's message
     *  once, and the kept password is dropped. */
    @Test fun revokedTokenSignsOut() {
        compose.signIn("demo", "demo1234", keep = true)
        compose.waitText("홍콩 1")
        assertEquals("demo1234", SavedLogin.pass(ctx))
        // Revoked on the server only; the app still holds the token.
        standIn.api.tokens.getValue(prefs(ctx).getString("token", null)!!).revoked = "logout"
        compose.onNodeWithContentDescription("새로고침").performClick()
        compose.waitText("로그인이 끝났습니다. 다시 로그인해 주세요.")
        // The user name stays, the kept password is dropped.
        assertEquals("demo" to "", SavedLogin.user(ctx) to SavedLogin.pass(ctx))
        // The screen already took the message, so nothing is left.
        assertNull(Api.takeSessionLost())
    }

    /** Only a 401 on the stored token latches session loss (not /login, not another token); the first message is
     *  kept, survives on disk, and is taken once. */
    @Test fun sessionLossLatch() {
        // Two live tokens for one user; only the first is stored in prefs.
        val stored = standIn.token("demo", "demo1234")
        val other = standIn.token("demo", "demo1234")
        prefs(ctx).edit().putString("token", stored).commit()
        // A failing /login is not a session loss.
        runCatching { Api.login(ctx, "demo", "wrong") }
        standIn.api.tokens.getValue(other).revoked = "logout"
        // A 401 on a token that is not the stored one.
        assertEquals(401, (runCatching { Api.config(other) }.exceptionOrNull() as Api.ApiError).code)
        // Neither failure above latched anything.
        assertNull(Api.sessionLost.value)
        standIn.api.tokens.getValue(stored).revoked = "password"
        val e = runCatching { Api.config(stored) }.exceptionOrNull()!!
        // A later loss does not replace the first message.
        Api.markSessionLost("later")
        // Clearing the in-memory value is not enough; the message comes back from disk.
        Api.sessionLost.value = null
        assertEquals(e.message, Api.takeSessionLost())
        // Taken once, then gone.
        assertNull(Api.takeSessionLost())
    }
}
