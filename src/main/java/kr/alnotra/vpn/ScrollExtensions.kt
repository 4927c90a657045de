package kr.alnotra.vpn

import androidx.compose.foundation.ScrollState

// Animated scroll to the end / start of a scroll state.
suspend fun ScrollState.scrollToMax() = animateScrollTo(maxValue)
/**
 * Both animate rather than jump; scrollToMax targets maxValue as read at call time.
 */
suspend fun ScrollState.scrollToStart() = animateScrollTo(0)
