package kr.alnotra.vpn

/**
 * Updater.check catches its own failures, so this yields null on failure or when nothing newer is offered.
 */
internal suspend fun checkUpdate(): Updater.Info? = Updater.check()
