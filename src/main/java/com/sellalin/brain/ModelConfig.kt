package com.sellalin.brain

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * ModelConfig — parametri e LICENZE del modello gemma-4-12B-it.litertlm,
 * letti dal manifest pubblico online, con cache su disco e fallback fisso.
 *
 * [LICENZE_RISERVA] = NOTICE + Gemma Terms + Prohibited Use, sempre aggiunte
 * alle licenze del manifest.
 */
object ModelConfig {

    /** Il modello. Estensione .litertlm → LiteRT-LM. */
    private const val FILE = "gemma-4-12B-it.litertlm"

    // Manifest pubblico online: riferimento per hash/licenze del modello.
    private const val MANIFEST_URL =
        "https://assets.example/model_manifest.json"

    private const val CACHE_NAME = "model_manifest.json"

    // Modello già valutato in questa sessione (in memoria).
    @Volatile private var cache: Modello? = null

    /**
     * Parametri d'uso del modello, letti dal manifest (o di fallback).
     */
    data class Modello(
        val id: String,
        val file: String,
        val bytes: Long,
        val sha256: String,
        val minRamGb: Int,
        val maxTokens: Int,
        val licenze: List<String>,
    )

    // Fallback dei MAXTOKEN: 2048 per le varianti e4b, altrimenti 1280.
    private val TOKEN_DEFAULT: Int =
        if (FILE.contains("e4b", ignoreCase = true)) 2048 else 1280

    // Link di licenza sempre inclusi, anche senza manifest.
    val LICENZE_RISERVA: List<String> = listOf(
        "https://assets.example/NOTICE.txt",
        "https://assets.example/GEMMA_TERMS_OF_USE.txt",
        "https://assets.example/GEMMA_PROHIBITED_USE_POLICY.txt",
    )

    private const val TAG = "ModelConfig"

    /** Il modello dal manifest online; se assente o non valido, dalla cache
     *  su disco, altrimenti il fallback. Il risultato resta in memoria per
     *  la sessione. */
    fun perQuestoFlavor(modelsDir: File): Modello {
        // The cache is never reset here, so the first result, even a fallback, is returned for the
        // rest of the process.
        cache?.let { return it }   // già valutato questa sessione: niente rete

        val online = scarica()
        val nuovo = online?.let { estrai(it) }
        // Only a download that parses and lists FILE is saved, so a broken or unrelated manifest
        // never overwrites a good disk copy; nuovo is non-null only when online was.
        if (nuovo != null) salvaCache(modelsDir, online!!)
        else if (cache == null) Log.w(TAG, "manifest fresco assente o non valido per $FILE: uso la cache su disco")

        // Priority order: fresh manifest, then the disk copy, then the fixed fallback.
        val risultato = nuovo ?: leggiCache(modelsDir)?.let { estrai(it) } ?: fallback()
        cache = risultato
        return risultato
    }

    private fun fallback() = Modello(
        id = FILE.substringBeforeLast('.'),
        file = FILE,
        bytes = 0L,
        sha256 = "",
        minRamGb = 16,
        maxTokens = TOKEN_DEFAULT,
        licenze = LICENZE_RISERVA,
    )

    /**
     * Returns null for invalid JSON, a missing "models" array, or no entry whose "file" equals
     * FILE; the first match wins.
     */
    private fun estrai(text: String): Modello? = try {
        val j = JSONObject(text)
        val licenzeTop = toLista(j.optJSONArray("licenses"))
        val models = j.optJSONArray("models")
        if (models == null) null else {
            var trovato: Modello? = null
            for (i in 0 until models.length()) {
                val o = models.optJSONObject(i) ?: continue
                if (o.optString("file") == FILE) {
                    // Licenze del modello, poi quelle globali, poi quelle di riserva, senza duplicati
                    val licenzeModello = toLista(o.optJSONArray("licenses"))
                    trovato = Modello(
                        id = o.optString("id", FILE.substringBeforeLast('.')),
                        file = o.optString("file", FILE),
                        bytes = o.optLong("bytes", 0L),
                        sha256 = o.optString("sha256", "").lowercase().trim(),
                        minRamGb = o.optInt("min_ram_gb", 16),
                        maxTokens = o.optInt("maxTokens", TOKEN_DEFAULT),
                        licenze = (licenzeModello + licenzeTop + LICENZE_RISERVA).distinct(),
                    )
                    break
                }
            }
            trovato
        }
    } catch (e: Exception) {
        Log.w(TAG, "manifest non interpretabile: ${e.message}")
        null
    }

    private fun leggiCache(dir: File): String? = try {
        File(dir, CACHE_NAME).takeIf { it.isFile }?.readText()
    } catch (_: Exception) { null }

    private fun salvaCache(dir: File, text: String) {
        try { dir.mkdirs(); File(dir, CACHE_NAME).writeText(text) } catch (_: Exception) {}
    }

    private fun scarica(): String? {
        var conn: HttpURLConnection? = null
        return try {
            // With redirects off, a 3xx reply fails the status check below and the cache is used.
            conn = (URL("$MANIFEST_URL?v=46").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; instanceFollowRedirects = false
            }
            // A body is accepted only if it starts with "{" after trimming, so an empty or
            // non-JSON reply counts as unavailable.
            if (conn.responseCode !in 200..299) { Log.w(TAG, "manifest HTTP ${conn.responseCode}"); null }
            else conn.inputStream.bufferedReader().use { it.readText() }.takeIf { it.trim().startsWith("{") }
        } catch (e: Exception) { Log.w(TAG, "manifest non raggiungibile: ${e.message}"); null }
        finally { conn?.disconnect() }
    }

    private fun toLista(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        // Blank entries are dropped, so they never reach the licence list.
        return (0 until arr.length()).mapNotNull { arr.optString(it, "").takeIf { s -> s.isNotBlank() } }
    }
}
