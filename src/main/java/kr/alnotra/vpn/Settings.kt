package kr.alnotra.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 뒤로 가기 화살표 아이콘
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("뒤로"), tint = Brand.text) }
/**
 * Same arrow as backIcon, but tinted white instead of Brand.text.
 */
private val backIconWhite: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("뒤로"), tint = Color.White) }

// ── 설정 화면 ──

private val sendReportLabel: @Composable () -> Unit = { Text(L.t("문제 보내기")) }
/**
 * Each label is a top-level val, so its lambda is built once and the same instance is passed on
 * every recomposition.
 */
private val reportDescription: @Composable () -> Unit = { Text(L.t("연결이 안 되는 원인을 찾을 수 있게 앱 기록(연결 시도·오류 내용)을 바람넷으로 보냅니다. 비밀번호는 보내지 않습니다.\n\n보낼까요?")) }
/**
 * The RowScope receiver matches Material3 button content slots, so these go straight into buttons;
 * the plain ones fit title or text slots.
 */
private val sendLabel: @Composable RowScope.() -> Unit = { Text(L.t("보내기")) }
private val cancelLabel: @Composable RowScope.() -> Unit = { Text(L.t("취소")) }
private val languageLabel: @Composable () -> Unit = { Text(L.t("언어")) }
private val closeLabel: @Composable RowScope.() -> Unit = { Text(L.t("닫기")) }
private val logoutWarning: @Composable () -> Unit = { Text(L.t("로그아웃하면 VPN 연결도 끊깁니다.")) }
private val logoutLabel: @Composable () -> Unit = { Text(L.t("로그아웃")) }
/**
 * Red marks the confirming logout button, which the warning says also ends the VPN connection.
 */
private val logoutRedLabel: @Composable RowScope.() -> Unit = { Text(L.t("로그아웃"), color = Brand.red) }
private val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text(L.t("취소")) }
private val passwordChangedText: @Composable () -> Unit = { Text(L.t("비밀번호를 바꿨습니다")) }
private val reloginNotice: @Composable () -> Unit = { Text(L.t("다른 기기는 새 비밀번호로 다시 로그인해 주세요.")) }
private val confirmLabel: @Composable RowScope.() -> Unit = { Text(L.t("확인")) }
private val findAppLabel: @Composable () -> Unit = { Text(L.t("앱 찾기")) }
private val chinaAppsLabel: @Composable RowScope.() -> Unit = { Text(L.t("중국 앱 고르기")) }
