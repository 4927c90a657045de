/*
 * Drives MainActivity against the ApiServer that StandIn starts, already signed in as demo, to
 * check how server notices reach the user. The checks cover a popup shown once, a red dot on the
 * bell until the notices page is opened, a closable banner, system notifications and their tap
 * intent. Rule order 0 writes prefs and the token before any activity exists. The activities are
 * launched by hand with ActivityScenario, so one test can pass a notification's intent. redDot
 * renders the real window into a bitmap, which is why the class needs native graphics. Both tests
 * read Notices' shared state, popup and unread, directly.
 */
package kr.alnotra.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Notices from the stand-in, signed in as demo; the stand-in offers no newer release, so no update dialog holds the popup back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoticesTest {
    /**
     * Order 0 starts the server and writes lang and the demo token into prefs before the compose
     * rule; the empty compose rule attaches to whatever activity ActivityScenario launches.
     */
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"), "demo")
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Read fresh on each use from the prefs StandIn filled; the !! fails at once if no token was
     * stored.
     */
    private val token get() = prefs(app).getString("token", null)!!
    /**
     * Text inside the popup's body; its presence or absence is how the tests tell the popup is
     * open or closed.
     */
    private val popupBody = "6월 5일 새벽 2시"

    /**
     * Runs after the rules' before() and before each launch, so the release and language are set
     * when MainActivity starts.
     */
    @Before fun setUp() { standIn.api.releases.getJSONObject("android").put("code", 1); L.set(app, "ko") }

    /**
     * A notice in the shape the server lists; title and body carry the id, so notice(3, false) is
     * found on screen as "공지 3".
     */
    private fun notice(id: Int, important: Boolean) =
        JSONObject().put("id", id).put("important", important).put("title", "공지 $id").put("body", "본문 $id").put("at", "2025-06-03")

    /** Whether the bell is drawn with the red dot's colour in it. */
    private fun redDot(s: ActivityScenario<MainActivity>): Boolean {
        // The bell's bounds and its drawing must both reflect the latest state before they are
        // read.
        compose.waitForIdle()
        // Window coordinates match the decor view's bitmap pixels, so these bounds index the
        // bitmap directly.
        val r = compose.onNodeWithContentDescription("공지").fetchSemanticsNode().boundsInWindow
        var red = false
        s.onActivity { a ->
            val v = a.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            // Exact ARGB match, so anti-aliased edge pixels never count and at least one pixel
            // must be fully Brand.red; toInt truncates, so a box from 10.5 to 20.9 scans x 10 to
            // 19.
            red = (r.left.toInt() until r.right.toInt()).any { x ->
                (r.top.toInt() until r.bottom.toInt()).any { y -> b.getPixel(x, y) == Brand.red.toArgb() }
            }
        }
        // onActivity has already run on the main thread by now, so red holds the scan's result.
        return red
    }

    /**
     * The notices page counts as open while any node shows "중요".
     */
    private fun page() = compose.onAllNodesWithText("중요").fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the clickable direct child of the node whose text contains the title, that is the
     * banner's close control.
     */
    private fun closeBanner(title: String) =
        compose.onNode(hasClickAction() and hasParent(hasText(title, substring = true))).performClick()

    @Test fun popupOnceBellUntilPageOpenedBannerCloseMovesOn() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            compose.waitText(popupBody)
            // At launch the popup and the red dot show together.
            assertTrue(redDot(s))
            compose.onNodeWithText("확인").performClick()
            compose.waitUntil { !compose.has(popupBody) }
            // A refetch (with one more notice) does not bring the closed popup back.
            standIn.api.notices.put(notice(3, false))
            // A direct fetch on the test thread with the stored token, outside the screen's own
            // schedule.
            Notices.fetch(app, token)
            assertNull(Notices.popup.value)
            // The popped notice is read, so the banner shows the next one; ✕ moves on to the new one.
            compose.waitText("안드로이드 앱 새 기능")
            closeBanner("안드로이드 앱 새 기능")
            compose.waitText("공지 3")
            // Closing a banner replaces it rather than only hiding the text.
            assertFalse(compose.has("안드로이드 앱 새 기능"))
            closeBanner("공지 3")
            compose.waitUntil { !compose.has("공지 3") }
            // Hidden is not read: the dot stays until the page is opened.
            assertTrue(redDot(s))
            compose.onNodeWithContentDescription("공지").performClick()
            compose.waitUntil { page() }
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil { !page() }
            // Opening the page, not closing banners, is what brings the unread count to zero.
            assertEquals(0, Notices.unread.value)
            assertFalse(redDot(s))
            assertFalse(compose.has(popupBody))
            // A language change fetches the notices again at once (no 10-minute wait), in that language.
            s.onActivity { L.set(it, "en") }
            compose.onNodeWithContentDescription("Notices").performClick()
            // This English title only arrives if the list was fetched again in the new language.
            compose.waitText("Server maintenance")
        }
    }

    @Test fun notificationsAtMostTwoEachOnceAndTheirIntentOpensNoticesPage() {
        // Adds two important notices to whatever the server already lists.
        standIn.api.notices.put(notice(3, true)).put(notice(4, true))
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        // Called directly, as a background check would be, with the demo token.
        Notices.checkAndNotify(app, token)
        assertEquals(2, nm.allNotifications.size)
        // The saved Intent inside the first notification's PendingIntent, kept to launch the
        // activity below.
        val intent: Intent = shadowOf(nm.allNotifications[0].contentIntent).savedIntent
        // Empties the shadow's list, so the next assertion sees only what the second call posts.
        manager.cancelAll()
        Notices.checkAndNotify(app, token)
        // The second call posts only "공지 4": notices posted by the first call are not posted
        // again, and "공지 4" was one the first call held back.
        assertEquals(listOf("공지 4"), nm.allNotifications.map { it.extras.getString("android.title") })
        // A new launch with the intent (onCreate), then the same intent to the running activity (onNewIntent).
        ActivityScenario.launch<MainActivity>(intent).use { s ->
            compose.waitUntil { page() }
            // The popup still comes up over the page and is closed before going back.
            compose.waitText(popupBody)
            compose.onNodeWithText("확인").performClick()
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil { !page() }
            // Delivers the same intent to the running activity, so the page opening now comes
            // through onNewIntent.
            s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
            compose.waitUntil { page() }
        }
    }
}
