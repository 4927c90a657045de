/*
 * Maps a numeric list position to the content type of the item there.
 */
package kr.alnotra.vpn

private class SplitItemsContentType(
    private val contentType: (Any?) -> Any?,
  private val items: List<Any>
) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}
