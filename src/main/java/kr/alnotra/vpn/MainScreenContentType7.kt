/*
 * Lets a lazy list ask for an item's content type by index, using the per-item function.
 */
package kr.alnotra.vpn

class MainScreenContentType7(
    private val contentType: (ServerItem) -> Any?,
    private val items: List<ServerItem>,
) : (Int) -> Any? {
    /**
     * The index is resolved against items first, so it must be within the list's bounds.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
