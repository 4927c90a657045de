package kr.alnotra.vpn

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches notices on the IO dispatcher. */
suspend fun refreshNotices(ctx: Context, token: String) {
    // Notices.fetch runs on the IO pool, so the calling thread is never blocked.
    withContext(Dispatchers.IO) {
        Notices.fetch(ctx, token)
    }
}
