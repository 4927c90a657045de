package kr.alnotra.vpn

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Binds a server list to a lazy-list item callback. Each row is drawn by ServerItemRow, and all
 * rows share the same connection, selection and ping state.
 */
class MainScreenItem12(
    private val items: List<ServerItem>,
    private val connected: Boolean,
    private val current: ServerItem?,
    private val ctx: Context,
    private val connectedServerState: MutableState<String>,
    private val selectedState: MutableState<String>,
    private val pingsState: MutableState<Map<String, Int>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is out of range, so the count given to the lazy list must equal
        // items.size.
        val item = items[i]
        ServerItemRow(connected, connectedServerState, selectedState, pingsState, ctx, current, item)
    }
}
