/*
 * Adds or removes an app's package in a shared selection.
 */
package kr.alnotra.vpn

import androidx.compose.runtime.MutableState

internal class SplitToggle(private val app: AppInfo, private val chosen: MutableState<Set<String>>) : () -> Unit {
  override fun invoke() {
    val contains = chosen.value.contains(element = app.pkg)
    // Assigning a new set lets Compose notice the change.
    chosen.value = if (contains) chosen.value - app.pkg else chosen.value + app.pkg
  }
}
