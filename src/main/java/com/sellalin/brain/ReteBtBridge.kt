package com.sellalin.brain

import android.webkit.WebView

/**
 * Ponte Bluetooth di rete del Cervello (`window.AndroidReteBt`): riceve l'esito dei
 * permessi chiesti con il codice 220 e lo passa alla pagina.
 */
class ReteBtBridge(private val act: MainActivity, private val web: WebView) {
    @Volatile private var rilasciato = false

    /** Esito dei permessi: la pagina lo riceve in `onReteBtPermessi`. */
    fun onPermessiResult(concessi: Boolean) {
        if (rilasciato) return
        act.runOnUiThread {
            web.evaluateJavascript("window.onReteBtPermessi && window.onReteBtPermessi($concessi)", null)
        }
    }

    /** Da onDestroy: dopo, nessun esito raggiunge più la pagina. */
    fun release() {
        rilasciato = true
    }
}
