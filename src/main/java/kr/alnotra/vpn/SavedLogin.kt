package kr.alnotra.vpn

import android.content.Context

/** 로그인 화면에 채울 아이디·비밀번호 — 비밀번호는 "로그인 정보 기억"이 켜졌을 때만 남긴다. */
object SavedLogin {
    fun user(ctx: Context): String = prefs(ctx).getString("saved_user", "") ?: ""
    fun pass(ctx: Context): String = prefs(ctx).getString("saved_pass", "") ?: ""
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("save_login", false)

    fun save(ctx: Context, user: String, pass: String, keep: Boolean) {
        val e = prefs(ctx).edit().putString("saved_user", user).putBoolean("save_login", keep)
        if (keep) e.putString("saved_pass", pass) else e.remove("saved_pass")
        e.apply()
    }

    fun clearPass(ctx: Context) = prefs(ctx).edit().remove("saved_pass").apply()
}
