/*
 * Bundles pkg, label and a nullable icon Drawable as one data-class value.
 */
package kr.alnotra.vpn

import android.graphics.drawable.Drawable

data class AppInfo(val pkg: String, val label: String, val icon: Drawable?)
