package kr.alnotra.vpn

import androidx.compose.ui.graphics.Color

/** 칩 — 문구와 배경(bg)·글자(fg)·테두리(bd) 색 */
data class Chip(val text: String, val bg: Color, val fg: Color, val bd: Color)
