/*
 * Pings the server for the given token by delegating to Api.ping.
 */
package kr.alnotra.vpn

suspend fun pingServer(token: String) = Api.ping(token)
