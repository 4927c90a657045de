/*
 * Lets a lazy list ask for an item's key by index, using the per-item key function.
 */
package kr.alnotra.vpn

class MainScreenKey2(
    private val key: (ServerItem) -> Any,
    private val items: List<ServerItem>,
) : (Int) -> Any {
    /**
     * The index must be within items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
