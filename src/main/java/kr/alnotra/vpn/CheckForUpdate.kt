/*
 * Delegates the update check to Updater.check, which returns Info or null.
 */
package kr.alnotra.vpn

suspend fun checkForUpdate(): Updater.Info? = Updater.check()
