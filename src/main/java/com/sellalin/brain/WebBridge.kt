package com.sellalin.brain

import android.app.Activity
import android.view.ViewGroup

/**
 * Overlay della pagina web sopra la WebView: ogni vista che sta in [host] sopra la
 * WebView principale. [appDir] è la cartella delle pagine locali dell'app.
 */
class WebBridge(private val act: Activity, private val host: ViewGroup, val appDir: String) {

    /** Vero finché l'overlay è mostrato sopra la WebView. */
    fun visibile(): Boolean = host.childCount > 1

    /** Toglie l'overlay, la vista più in alto sopra la WebView. */
    fun chiudi() {
        act.runOnUiThread {
            if (host.childCount > 1) host.removeViewAt(host.childCount - 1)
        }
    }
}
