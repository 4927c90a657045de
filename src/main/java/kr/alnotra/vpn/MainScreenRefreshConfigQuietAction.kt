/*
 * Builds a no-argument callback that calls refreshConfigQuiet with the captured scope, context,
 * token and cfg state each time it is invoked.
 */
package kr.alnotra.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

fun mainScreenRefreshConfigQuietAction(
    scope: CoroutineScope,
    ctx: Context,
    token: String,
    cfg: MutableState<JSONObject?>,
): () -> Unit = {
    refreshConfigQuiet(scope, ctx, token, cfg)
}
