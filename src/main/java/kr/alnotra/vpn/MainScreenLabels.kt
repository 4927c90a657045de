/*
 * Supplies ready-made composable lambdas for the main screen: dialog button labels and titles,
 * field labels, top-bar icons and list headers, which callers pass into content slots. The
 * receiver type decides where each one fits. RowScope ones match TextButton content, plain ones
 * fit slots with no receiver, and LazyItemScope ones are list items. Only DevNoteConfirm and
 * DevNoteDismiss change state. Both clear VpnState.devNote, and the dismiss button also sets
 * VpnState.noteSnooze first.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each lambda captures no state, so one instance per label is shared and reused instead of being
 * rebuilt on every recomposition. Labels pass through L.t with the Korean text as the lookup key.
 */
object MainScreenLabels {
    /**
     * The RowScope receiver matches the content parameter of TextButton, which is how
     * LockedConfirm and StopConfirm in the main screen parts use these labels.
     */
    internal val DetailsLabel: @Composable RowScope.() -> Unit = { Text(L.t("자세히 보기")) }

    internal val LaterLabel: @Composable RowScope.() -> Unit = { Text(L.t("나중에")) }

    /**
     * LockedOkLabel, OkLabel and DevNoteOkLabel show the same text but are separate values.
     * LockedConfirm uses the first and DevNoteConfirm the last.
     */
    internal val LockedOkLabel: @Composable RowScope.() -> Unit = { Text(L.t("확인")) }

    /**
     * With no receiver, these fit slots that take a plain composable rather than a button row.
     */
    internal val UserIdLabel: @Composable () -> Unit = { Text(L.t("아이디")) }

    internal val PasswordLabel: @Composable () -> Unit = { Text(L.t("비밀번호")) }

    internal val AskAutoTitle: @Composable () -> Unit = { Text(L.t("자동 선택이 더 잘됩니다")) }

    internal val ChangeLabel: @Composable RowScope.() -> Unit = { Text(L.t("바꾸기")) }

    internal val KeepLabel: @Composable RowScope.() -> Unit = { Text(L.t("그대로")) }

    internal val OkLabel: @Composable RowScope.() -> Unit = { Text(L.t("확인")) }

    internal val DevNoteOkLabel: @Composable RowScope.() -> Unit = { Text(L.t("확인")) }

    /**
     * Resets devNote to 0 without setting noteSnooze, unlike the one-hour button below.
     */
    internal val DevNoteConfirm: @Composable () -> Unit = {
        TextButton(onClick = { VpnState.devNote.value = 0 }, content = DevNoteOkLabel)
    }

    internal val SnoozeHourLabel: @Composable RowScope.() -> Unit = { Text(L.t("1시간 동안 보지 않기")) }

    /**
     * Snooze deadline is now plus 60 * 60 * 1000 = 3,600,000 ms (one hour); it is written before
     * devNote is reset to 0.
     */
    internal val DevNoteDismiss: @Composable () -> Unit = {
        TextButton(onClick = {
            VpnState.noteSnooze = System.currentTimeMillis() + 60 * 60 * 1000L
            VpnState.devNote.value = 0
        }, content = SnoozeHourLabel)
    }

    internal val DevNoteTitle: @Composable () -> Unit = { Text(L.t("다른 기기가 막혔습니다")) }

    /**
     * This is the only label with its own colour, Brand.red, and StopConfirm uses it for the
     * disconnect choice.
     */
    internal val StopConfirmLabel: @Composable RowScope.() -> Unit = { Text(L.t("끊기"), color = Brand.red) }

    internal val StopCancelLabel: @Composable RowScope.() -> Unit = { Text(L.t("취소")) }

    internal val StopTitle: @Composable () -> Unit = { Text(L.t("연결을 끊을까요?")) }

    internal val StopText: @Composable () -> Unit = { Text(L.t("끊으면 VPN 없이 인터넷을 사용하게 됩니다.")) }

    internal val OccupiedToDevicesLabel: @Composable RowScope.() -> Unit = { Text(L.t("내 접속 기기 열기")) }

    internal val OccupiedCloseLabel: @Composable RowScope.() -> Unit = { Text(L.t("닫기")) }

    /**
     * The emoji is shown as is and is not passed through L.t.
     */
    internal val SiteIcon: @Composable () -> Unit = { Text("🏠", fontSize = 19.sp) }

    /**
     * Despite its name, this draws the Refresh glyph. The translated content description is what
     * screen readers announce for it.
     */
    internal val MenuIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = L.t("새로고침"), tint = Color.White) }

    internal val SettingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = L.t("설정"), tint = Color.White) }

    /**
     * Null means this header has no subtitle, unlike the backup-server header below.
     */
    internal val LegacyHeader: @Composable LazyItemScope.() -> Unit = { ListHeader(L.t("내 고정IP 서버"), null) }

    internal val OtherServersHeader: @Composable LazyItemScope.() -> Unit = { ListHeader(L.t("예비 서버 (고정IP 아님)"), L.t("아래 서버들은 고정IP가 적용되지 않습니다. 고정IP 서버가 안 될 때나, 고정IP가 꼭 필요하지 않을 때 쓰세요.")) }
}
