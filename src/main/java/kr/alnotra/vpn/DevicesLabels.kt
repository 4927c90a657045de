/*
 * Holds the devices screen's button contents as composable lambdas with a RowScope receiver, so
 * each can be passed straight into a button's content slot. Every label runs its string through
 * L.t, and the two disconnect labels share the red brand colour.
 */
package kr.alnotra.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 기기 화면의 버튼 내용물 */
internal object DevicesLabels {
  /**
   * White text assumes a dark button background.
   */
  val refreshText: @Composable RowScope.() -> Unit = {
    Text(L.t("\uc0c8\ub85c\uace0\uce68"), color = Color.White, fontSize = 13.sp)
  }

  /**
   * No colour or size is set, so this label takes the button's default content style.
   */
  val changePasswordText: @Composable RowScope.() -> Unit = {
    Text(L.t("\ube44\ubc00\ubc88\ud638 \ubc14\uafb8\uae30"))
  }

  val disconnectText: @Composable RowScope.() -> Unit = {
    Text(L.t("\ub04a\uae30"), color = Brand.red)
  }

  /**
   * Like changePasswordText, this label uses the button's default style.
   */
  val cancelText: @Composable RowScope.() -> Unit = {
    Text(L.t("\ucde8\uc18c"))
  }

  /**
   * Shares its text with disconnectText and differs only in the 13sp size.
   */
  val disconnectSmallText: @Composable RowScope.() -> Unit = {
    Text(L.t("\ub04a\uae30"), color = Brand.red, fontSize = 13.sp)
  }
}
