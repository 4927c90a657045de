/*
 * A function that yields null for any argument it receives.
 */
package kr.alnotra.vpn

private object SplitItemsNullKey : (Any?) -> Void? {
  override fun invoke(p1: Any?): Void? = null
}
