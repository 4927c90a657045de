/*
 * StandIn is a JUnit rule that starts ApiServer and resets prefs before each test, optionally
 * signing a user in through the real login call. waitText and has are the polling and one-shot
 * text checks the UI tests use; saveShot writes a view to PNG. UI tests order StandIn first so
 * everything is in place before the activity starts.
 */
package kr.alnotra.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import stub.api.ApiServer

/** Starts the API stand-in (and so sets alnotra.api) before the activity, with fresh prefs; with a user
 *  ("demo" signs in with "demo1234") the app starts signed in as that user. */
class StandIn(private val prefs: Map<String, Any> = emptyMap(), private val user: String? = null) : ExternalResource() {
    /**
     * Set in before(); reading it earlier throws.
     */
    lateinit var api: ApiServer
    override fun before() {
        api = ApiServer.start()
        // clear() wipes every pref, so no test inherits another's token or language.
        val e = prefs(ApplicationProvider.getApplicationContext()).edit().clear()
        // Only String and Boolean values are written; other types are skipped.
        for ((k, v) in prefs) if (v is String) e.putString(k, v) else if (v is Boolean) e.putBoolean(k, v)
        // The password is the user name plus "1234", so StandIn(..., "demo") logs in with
        // "demo1234".
        if (user != null) e.putString("token", token(user, user + "1234")).putString("username", user)
        // commit writes at once, before the activity starts reading prefs.
        e.commit()
    }
    override fun after() = api.stop()

    /** Signs in through the stand-in and returns the token. */
    fun token(user: String, pass: String): String =
        Api.login(ApplicationProvider.getApplicationContext(), user, pass).getString("token")
}

/**
 * Polls for text as a substring; waitUntil throws when ms runs out.
 */
fun ComposeTestRule.waitText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * A one-time check with no wait.
 */
fun SemanticsNodeInteractionsProvider.has(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Draws a window's decor view into a PNG (needs @GraphicsMode(NATIVE)). */
fun saveShot(view: android.view.View, file: File) {
    val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(b))
    file.parentFile?.mkdirs()
    // PNG ignores the quality value of 100.
    file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
