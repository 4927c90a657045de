/*
 * Hosts the single Compose screen and publishes its lifecycle through shared companion flags that
 * other code reads. foreground and inFront follow resume and pause, and resumed changes on every
 * resume. onCreate initialises Api and L before any UI, asks for notification permission on
 * Android 13+, and opens the notice page when launched for it. onNewIntent does the same for an
 * activity that is already running.
 */
package kr.alnotra.vpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * These live in the companion object, so they outlive any single activity instance and can be
     * read without holding a reference to one.
     */
    companion object {
        // 화면이 앞에 있는지(resume~pause 사이).
        @Volatile var foreground: Boolean = false

        /** 마지막 resume 시각(ms). 매 resume마다 값이 바뀐다. */
        val resumed = MutableStateFlow(0L)

        /** resume 시 true, pause 시 false. */
        val inFront = MutableStateFlow(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notice-open request that reaches an already running activity arrives here, while a
        // fresh launch is handled in onCreate.
        if (intent.getBooleanExtra(Notices.OPEN_EXTRA, false)) Notices.openPage.value = true
    }

    /**
     * A StateFlow drops values equal to its current one, so storing the current time makes each
     * resume emit even when inFront is already true.
     */
    override fun onResume() { super.onResume(); foreground = true; inFront.value = true; resumed.value = System.currentTimeMillis() }
    override fun onPause() { super.onPause(); foreground = false; inFront.value = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api and L are initialised before setContent so that the composables find them ready.
        Api.init(this)
        L.init(this)
        // 가장자리까지 그리기 + 상태바는 어두운 스타일(흰 아이콘).
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // 알림 권한 요청(Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED)
            // The permission result is not awaited, so the UI is built whether or not
            // notifications are allowed.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        // 공지 열기 요청으로 시작됐으면 공지 화면을 연다.
        if (intent?.getBooleanExtra(Notices.OPEN_EXTRA, false) == true) Notices.openPage.value = true
        setContent {
            NuriTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Brand.bg) {
                    App(this)
                }
            }
        }
    }
}
