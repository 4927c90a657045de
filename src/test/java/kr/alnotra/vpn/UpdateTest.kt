/*
 * Drives the update dialog against the release object that ApiServer serves, signed out.
 * Downloading must end in an installer VIEW intent for a FileProvider URI whose bytes match the
 * served file. A missing file shows a failure that can be retried. A release not newer than the
 * build gives no dialog. Updater keeps its state in shared values, so fresh() resets them before
 * each test.
 */
package kr.alnotra.vpn

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.api.ApiServer

/** The update dialog against the stand-in's release (0.3.95, newer than this build), signed out. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val standIn = StandIn(mapOf("lang" to "ko"))
    /**
     * Activities are launched by hand, so the empty rule only attaches to them.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads the server's live object, so the put calls below change what it serves next.
     */
    private val release get() = standIn.api.releases.getJSONObject("android")

    /**
     * Clears Updater's state left from any earlier test in the same process.
     */
    @Before fun fresh() {
        Updater.available.value = null; Updater.showDialog.value = false; Updater.message.value = ""
        // FileProvider keeps its roots in a static cache; each test here has another cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The next started view intent, past others (MainActivity asks for the notification permission first). */
    private fun viewIntent() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    @Test fun newerReleaseDownloadsAndStartsInstaller() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("새 버전 0.3.95")
            compose.waitText("연결 안정성을 높였습니다.")
            compose.onNodeWithText("업데이트").performClick()
            var started: Intent? = null
            // The download runs in the background, so poll until the intent shows up.
            compose.waitUntil(15_000) { started = viewIntent(); started != null }
            val i = started!!
            assertEquals("application/vnd.android.package-archive", i.type)
            assertEquals("content", i.data!!.scheme)
            assertEquals("kr.alnotra.vpn.files", i.data!!.authority)
            // The file next to ApiServer.DATA named by the release is what was served; the copy in
            // cacheDir must match byte for byte.
            val served = File(ApiServer.DATA).resolveSibling(release.getString("file")).readBytes()
            assertArrayEquals(served, File(app.cacheDir, i.data!!.lastPathSegment!!).readBytes())
            // A null progress marks the download as finished, after which the button is enabled
            // again.
            compose.waitUntil { Updater.progress.value == null }
            compose.onNodeWithText("업데이트").assertIsEnabled()
        }
    }

    @Test fun missingFileShowsFailureAndRetryWorks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("새 버전 0.3.95")
            // Changed after the dialog shows, so the click requests a file the server lacks.
            release.put("file", "missing.apk")
            compose.onNodeWithText("업데이트").performClick()
            compose.waitText("받기 실패")
            assertNull(viewIntent())
            release.put("file", "release.apk")
            // The button is enabled again after a failure, and the retry with the right file
            // reaches the installer.
            compose.onNodeWithText("업데이트").assertIsEnabled().performClick()
            compose.waitUntil(15_000) { viewIntent() != null }
            compose.waitUntil { Updater.progress.value == null }
        }
    }

    @Test fun releaseNotNewerThanThisBuildShowsNoDialog() {
        // One above the build is newer, so check returns a release; equal gives null.
        release.put("code", BuildConfig.VERSION_CODE + 1)
        assertNotNull(Updater.check())
        release.put("code", BuildConfig.VERSION_CODE)
        assertNull(Updater.check())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText("로그인 정보 기억")
            // Gives any check the activity starts time to finish, so the absence below means
            // something.
            Thread.sleep(1500)
            compose.waitForIdle()
            assertFalse(compose.has("새 버전"))
            assertNull(Updater.available.value)
        }
    }
}
