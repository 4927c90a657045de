/*
 * Maps a numeric position to the key of that list item.
 */
package kr.alnotra.vpn

private class SplitItemsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Any?) -> Any {
  override fun invoke(p1: Any?): Any = key(items[(p1 as Number).toInt()])
}
