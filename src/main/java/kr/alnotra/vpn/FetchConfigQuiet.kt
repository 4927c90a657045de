/*
 * Forwards the token to Api.config with no dispatcher switch or catching.
 */
package kr.alnotra.vpn

internal suspend fun fetchConfigQuiet(token: String) = Api.config(token)
