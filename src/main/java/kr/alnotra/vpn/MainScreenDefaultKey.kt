/*
 * A key function that returns null for every item, so no custom key is supplied.
 */
package kr.alnotra.vpn

val MainScreenDefaultKey = { _: Any? -> null }
