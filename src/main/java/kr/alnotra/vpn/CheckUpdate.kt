package kr.alnotra.vpn

/**
 * Failures from Updater.check are not caught here and reach the caller.
 */
internal suspend fun checkUpdate(): Updater.Info = Updater.check()
