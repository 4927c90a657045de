package kr.alnotra.vpn

/** Default content type: every item shares the same (null) type. */
object MainScreenNoKey9 : (ServerItem) -> Any? {
    /**
     * Every row shares the same null type, so any row can stand in for another when Compose reuses
     * rows.
     */
    override fun invoke(item: ServerItem): Nothing? = null
}
