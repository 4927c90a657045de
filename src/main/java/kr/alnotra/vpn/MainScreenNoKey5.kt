package kr.alnotra.vpn

/** Default content type: every item shares the same (null) type. */
object MainScreenNoKey5 : (ServerItem) -> Any? {
    /**
     * One shared type lets any row's composition be reused for any other row.
     */
    override fun invoke(item: ServerItem): Nothing? = null
}
