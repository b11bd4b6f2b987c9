package com.sellalin.brain

import android.content.Context
import android.webkit.CookieManager

import java.net.URI
import java.security.SecureRandom

/**
 * Token locale del Cervello: generato una volta per installazione, conservato in
 * `develop_brain` e passato alla pagina come cookie della sua origine.
 */
object AuthCookie {
    private const val PREFS = "develop_brain"
    private const val K_TOKEN = "token_locale"
    private const val ORIGINE = "http://127.0.0.1:8098"
    private const val COOKIE = "develop_token"

    /** Il token di questa installazione; al primo uso ne crea uno casuale. */
    @Synchronized
    fun token(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(K_TOKEN, null)?.let { return it }
        val byte = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val nuovo = byte.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(K_TOKEN, nuovo).commit()
        return nuovo
    }

    /** Vero solo per http://127.0.0.1:8098 (schema, host e porta letti dall'URL). */
    fun origineBrain(url: String): Boolean = try {
        val u = URI(url)
        u.scheme == "http" && u.host == "127.0.0.1" && u.port == 8098
    } catch (e: Exception) {
        false
    }

    /** Imposta il cookie del token per l'origine del Cervello. */
    fun applica(ctx: Context) = applicaPoi(ctx) {}

    /** Come [applica], poi esegue [fn] quando il cookie è salvato. */
    fun applicaPoi(ctx: Context, fn: () -> Unit) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setCookie(ORIGINE, "$COOKIE=${token(ctx)}; Path=/") {
            cm.flush()
            fn()
        }
    }
}
