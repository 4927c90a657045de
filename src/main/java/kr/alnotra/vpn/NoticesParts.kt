/*
 * Keeps two composable lambdas as object fields, built once and shared by every caller.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 공지 화면의 목록 끝 여백과 닫기 표시 */
internal object NoticesParts {
  /**
   * The LazyItemScope receiver means it can be invoked only as a lazy list item's content.
   */
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.padding(bottom = 24.dp))
  }

  val closeMark: @Composable () -> Unit = {
    Text("\u2715", color = Brand.muted, fontSize = 13.sp)
  }
}
