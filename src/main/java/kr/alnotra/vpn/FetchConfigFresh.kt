/*
 * Passes the token straight to Api.config and returns its result.
 */
package kr.alnotra.vpn

internal suspend fun fetchConfigFresh(token: String) = Api.config(token)
