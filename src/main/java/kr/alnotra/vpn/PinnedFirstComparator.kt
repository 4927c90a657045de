/*
 * Orders pinned packages before unpinned ones; equal pin status compares as zero.
 */
package kr.alnotra.vpn

import androidx.compose.runtime.MutableState

internal class PinnedFirstComparator(private val pinned: MutableState<Set<String>>) : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo) =
        compareValues(b.pkg in pinned.value, a.pkg in pinned.value)
}
