/*
 * Receives the system's IKEv2 error broadcasts on Android 13+ and formats their categories, error
 * class and code into one line, using -1 for a missing extra. It logs that line and keeps it in
 * the shared last field, which Diag reads.
 */
package kr.alnotra.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnManager
import android.os.Build
import android.util.Log

/**
 * IKEv2 터널 오류 때 시스템이 보내는 인텐트를 받아 마지막 알림으로 기록한다.
 */
class IkeEvents : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val cats = intent.categories?.joinToString(",") ?: ""
        val err = "IKEv2 event $cats" +
            " class=${intent.getIntExtra(VpnManager.EXTRA_ERROR_CLASS, -1)}" +
            " code=${intent.getIntExtra(VpnManager.EXTRA_ERROR_CODE, -1)}"
        Log.w("VpnIke", err)
        last = err
    }
    companion object { @Volatile var last: String = "" }
}
