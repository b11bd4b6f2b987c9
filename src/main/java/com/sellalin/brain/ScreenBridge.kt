package com.sellalin.brain

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

/**
 * Ponti esposti alla WebView:
 * - tieni schermo acceso (alza/abbassa FLAG_KEEP_SCREEN_ON dal
 *   thread UI).
 * - apri un link fuori dalla WebView, in un'app esterna
 *   (openExterno).
 */
class ScreenBridge(private val act: Activity) {

    @JavascriptInterface
    fun keepOn(on: Boolean) {
        // JavaScript interface calls arrive off the UI thread, so window flags are changed on it.
        act.runOnUiThread {
            if (on) act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    @JavascriptInterface
    fun openExterno(url: String?): Boolean {
        val u = url?.trim() ?: ""
        if (u.isEmpty()) return false
        // A missing handler app or any launch failure returns false to JavaScript instead of
        // throwing.
        return try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(u))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            act.startActivity(i)
            true
        } catch (e: Exception) {
            false
        }
    }
}
