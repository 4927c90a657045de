/*
 * Suspending wrapper that returns the installed apps from installedApps.
 */
package kr.alnotra.vpn

import android.content.Context

internal suspend fun loadInstalledApps(ctx: Context): List<AppInfo> = installedApps(ctx)
