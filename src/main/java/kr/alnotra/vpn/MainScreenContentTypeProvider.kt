/*
 * Wraps a per-item contentType function as a lookup by index into items.
 */
package kr.alnotra.vpn

class MainScreenContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
