/*
 * Sends a diagnostic report tagged with a fixed user-facing label.
 */
package kr.alnotra.vpn

import android.content.Context

/**
 * Returns whatever string Diag.send yields for this context and token.
 */
internal suspend fun sendUserProblem(ctx: Context, token: String): String =
    Diag.send(
                                                            ctx,
                                                            token,
                                                            "문제 보내기 (사용자)"
                                                        )
