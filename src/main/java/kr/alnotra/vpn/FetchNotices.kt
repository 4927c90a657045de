/*
 * Loads notices of the given type by delegating to Notices.fetch with the context.
 */
package kr.alnotra.vpn

import android.content.Context

suspend fun fetchNotices(ctx: Context, type: String) = Notices.fetch(ctx, type)
