/*
 * Launches MainActivity signed out, since StandIn gets no user, checks the sign-in form and
 * version label, and writes the rendered window to a PNG as a screenshot. The shot path defaults
 * to target/start.png and can be changed with the "shot" system property.
 */
package kr.alnotra.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity under Robolectric shows the sign-in form; the screen is saved to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheSignInForm() {
        compose.onNodeWithText("이메일 또는 사용자명").assertIsDisplayed()
        compose.onNodeWithText("로그인 정보 기억").assertExists()
        // The label comes from Api.VERSION_LABEL, not a literal, so it tracks the build.
        compose.onNodeWithText(Api.VERSION_LABEL).assertExists()
        val shot = File(System.getProperty("shot", "target/start.png"))
        // Draws once composition is idle, on the UI thread.
        compose.runOnIdle { saveShot(compose.activity.window.decorView, shot) }
        // A written, non-empty file proves the drawing worked.
        assertTrue(shot.length() > 0)
    }
}
