/*
 * Supplies a lazy-list item body that looks up the server at a given index and draws it with
 * ServerItemRow. Every row receives the same connection flag, current server, context and state
 * holders.
 */
package kr.alnotra.vpn

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * All rows are built from one instance, so they read the same connected and current values.
 */
class MainScreenItem8(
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
        val item = items[i]
        // The same state holders go to each row, so a write by one row changes what every row
        // reads.
        ServerItemRow(connected, connectedServerState, selectedState, pingsState, ctx, current, item)
    }
}
