package kr.alnotra.vpn

import androidx.compose.runtime.MutableState

internal class SplitToggleSwitch(private val app: AppInfo, private val chosen: MutableState<Set<String>>) : (Boolean) ->
    Unit {
  // The switch state is ignored; the app is toggled based on the current selection.
  override fun invoke(it: Boolean) {
    val contains = chosen.value.contains(element = app.pkg)
    // If the package is already chosen, even a true from the switch removes it.
    chosen.value = if (contains) chosen.value - app.pkg else chosen.value + app.pkg
  }
}
