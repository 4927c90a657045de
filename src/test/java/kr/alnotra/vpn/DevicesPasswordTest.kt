package kr.alnotra.vpn

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** My devices and change password, opened from settings, against the API stand-in's sessions and accounts. */
@RunWith(RobolectricTestRunner::class)
class DevicesPasswordTest {
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"), "demo")
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openFromSettings(entry: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("설정").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("설정").performClick()
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    /** demo signs in on another phone and connects it. */
    private fun otherPhone(model: String, server: String, proto: String) {
        ShadowBuild.setModel(model)
        Api.report(standIn.token("demo", "demo1234"), "connect", server, proto)
    }

    @Test fun listsTheAccountsDevicesAndKicksOne() {
        otherPhone("Pixel 8", "hk1", "vless")
        otherPhone("Galaxy S24", "jp1", "hysteria2")
        openFromSettings("내 접속 기기")
        compose.waitText("Pixel 8")
        assertTrue(compose.has("Galaxy S24") && compose.has("hk1 · 일반 모드") && compose.has("jp1 · UDP 모드"))
        compose.onAllNodesWithText("끊기")[0].performClick()
        compose.onNodeWithText("이 접속을 끊을까요?").assertExists()
        compose.onAllNodesWithText("끊기").onLast().performClick()
        compose.waitText("Pixel 8 접속을 끊음")
        compose.waitUntil(15_000) { !compose.has("hk1 · ") }
        assertTrue(compose.has("jp1 · UDP 모드"))
        assertEquals(listOf("jp1"), standIn.api.open("demo").map { it.server })
    }

    @Test fun changesThePasswordOnlyWhenTheScreenAndTheServerAgree() {
        openFromSettings("비밀번호 바꾸기")
        fun type(label: String, text: String) = compose.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
        val submit = compose.onNode(hasText("비밀번호 바꾸기") and hasClickAction())
        type("지금 비밀번호", "demo1234"); type("새 비밀번호", "abc"); type("새 비밀번호 한 번 더", "abd")
        submit.performClick()
        compose.onNodeWithText("새 비밀번호가 서로 다릅니다.").assertExists()
        type("새 비밀번호 한 번 더", "abc")
        submit.performClick()
        compose.waitText("새 비밀번호는 4~64자, 띄어쓰기·따옴표 없이 정해 주세요.")
        assertEquals("demo1234", standIn.api.accounts.getValue("demo").getString("password"))
        type("새 비밀번호", "fresh42"); type("새 비밀번호 한 번 더", "fresh42")
        submit.performClick()
        compose.waitText("비밀번호를 바꿨습니다")
        compose.onNodeWithText("확인").performClick()
        standIn.token("demo", "fresh42")
        val old = runCatching { standIn.token("demo", "demo1234") }.exceptionOrNull()
        assertEquals("아이디 또는 비밀번호가 맞지 않습니다.", old?.message)
    }
}
