package com.sellalin.brain

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Scarica il modello al primo avvio: riprende i download interrotti,
 * verifica il file con SHA-256 rispetto all'impronta del manifest e gli
 * dà il nome definitivo solo a impronta corretta (o se il manifest non ne
 * indica una). Si ferma se la RAM reale è più di 1 GB sotto il requisito
 * dichiarato dal flavor.
 */
object ModelDownloader {

    private const val TAG = "ModelDownloader"
    private const val MIN_MODEL_BYTES = 20L * 1024 * 1024   // soglia minima di sanità per un file modello
    private const val PREFS = "develop_brain"
    private const val K_DATI_MOBILI = "consenso_dati_mobili"

    enum class Rete { OK, ASSENTE, SOLO_DATI_MOBILI }

    /** Stato corrente della rete:
     *  - OK con una rete non a consumo, oppure a consumo se l'utente ha
     *    consentito i dati mobili;
     *  - SOLO_DATI_MOBILI con sola rete a consumo e senza consenso;
     *  - ASSENTE senza connessione a internet. */
    fun statoRete(ctx: Context): Rete = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        when {
            caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->
                Rete.ASSENTE
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) -> Rete.OK
            // A metered network counts as usable only with the user's consent, which defaults to
            // false.
            datiMobiliConsentiti(ctx) -> Rete.OK
            else -> Rete.SOLO_DATI_MOBILI
        }
    } catch (e: Exception) {
        Log.w(TAG, "stato rete non determinabile (${e.message}): procedo")
        // If the state cannot be read, the download proceeds instead of waiting.
        Rete.OK // nel dubbio si procede
    }

    fun datiMobiliConsentiti(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_DATI_MOBILI, false)

    fun consentiDatiMobili(ctx: Context, consentito: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(K_DATI_MOBILI, consentito).apply()
    }

    /** Attende una rete utilizzabile, ricontrollando ogni 2 secondi e
     *  segnalando se manca la rete o serve il Wi-Fi. Restituisce false se
     *  l'attesa supera il limite o il thread viene interrotto. */
    private fun attendiRete(ctx: Context, onStato: (String) -> Unit): Boolean {
        var i = 0
        while (true) {
            val rete = statoRete(ctx)
            if (rete == Rete.OK) return true
            onStato(if (rete == Rete.ASSENTE) "waiting_network" else "waiting_wifi")
            // The check runs 902 times with 2-second sleeps between them, about 1800 seconds,
            // before giving up.
            if (i++ > 900) { // ~30 minuti
                onStato(
                    if (rete == Rete.ASSENTE)
                        "error: ${Loc.f("nessuna connessione")}"
                    else
                        "error: ${Loc.f("serve il Wi-Fi (oppure consenti i dati mobili)")}"
                )
                return false
            }
            try {
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                return false
            }
        }
    }

    fun ensureModels(
        ctx: Context,
        modelsDir: File,
        onStato: (String) -> Unit = {},
        onProgress: (Int) -> Unit = {},
    ) {
        modelsDir.mkdirs()
        val spec = ModelConfig.perQuestoFlavor(modelsDir)

        if (ramInsufficiente(ctx, spec.minRamGb, onStato)) return

        // Sempre prima del controllo sul modello: le licenze si scaricano
        // anche se il modello è già presente.
        scaricaLicenze(spec.licenze, modelsDir)

        val dest = File(modelsDir, spec.file)
        // A non-empty file at dest is accepted without rehashing. Only promuovi creates it, after
        // the checks.
        if (dest.isFile && dest.length() > 0L) return // già verificato in passato

        val urlFile = File(modelsDir, "model_url.txt")
        val url = if (urlFile.isFile) {
            urlFile.readLines().firstOrNull { it.isNotBlank() }?.trim()
        } else null
        val urlEffettivo = url ?: "https://models.example/gemma-4-12B-it.litertlm"

        val tmp = File(dest.absolutePath + ".part")
        val meta = File(dest.absolutePath + ".part.meta")

        // Without a usable network there is nothing to attempt, and attendiRete has already
        // reported the status.
        if (!attendiRete(ctx, onStato)) return // nessuna rete

        for (giroEsterno in 1..3) {    // nuovo giro se peso o impronta non tornano
            var lastErr: Exception? = null
            for (tentativo in 1..3) {
                // The network is re-checked before each attempt, because the previous attempt may
                // have failed when the connection dropped.
                if (!attendiRete(ctx, onStato)) return // rete non tornata: si esce
                try {
                    onStato("downloading")
                    scarica(urlEffettivo, tmp, meta, spec.bytes, onProgress)
                    lastErr = null
                    break
                } catch (e: Exception) {
                    lastErr = e
                    Log.w(TAG, "download ${spec.file} — tentativo $tentativo/3 fallito: ${e.message}")
                    // The wait grows across attempts: 2, 4, then 6 seconds. An interrupt ends the
                    // download without reporting a status.
                    try { Thread.sleep(2000L * tentativo) } catch (_: InterruptedException) { return }
                }
            }
            if (lastErr != null) {
                Log.e(TAG, "download ${spec.file} FALLITO dopo 3 tentativi: ${lastErr.message}")
                onStato("error: ${Loc.f("download non riuscito ({0})", lastErr.message ?: "rete")}")
                return
            }

            // 1) peso esatto rispetto al manifest, se indicato
            if (spec.bytes > 0L && tmp.length() != spec.bytes) {
                Log.e(TAG, "peso errato: ${tmp.length()} invece di ${spec.bytes}")
                // Both files are deleted, so the next round does not resume onto a body of the
                // wrong size.
                tmp.delete(); meta.delete()
                if (giroEsterno == 3) {
                    onStato("error: ${Loc.f("file scaricato incompleto")}")
                    return
                }
                continue
            }

            // 2) integrità: impronta SHA-256 confrontata con il manifest
            if (spec.sha256.isBlank()) {
                Log.w(TAG, "nessuna impronta nel manifest: verifica saltata")
                promuovi(tmp, meta, dest)
                onProgress(100)
                return
            }
            onStato("verifying")
            val ottenuta = try {
                sha256(tmp, onProgress)
            } catch (e: Exception) {
                Log.w(TAG, "hash non calcolabile: ${e.message}")
                "" // vedi sotto: NON si elimina il file per un errore di lettura
            }
            if (ottenuta.isNotBlank() && ottenuta == spec.sha256) {
                // verificato -> solo ora il file prende il nome definitivo
                Log.i(TAG, "impronta verificata: $ottenuta")
                promuovi(tmp, meta, dest)
                onStato("verified")
                onProgress(100)
                return
            }
            // A read error keeps the .part. On the next round, if the manifest size is known,
            // scarica sees offset == attesi and returns without touching the network, so only the
            // hash is recomputed.
            if (ottenuta.isBlank()) {
                // errore di LETTURA ≠ file sbagliato: il .part resta
                if (giroEsterno == 3) {
                    onStato("error: ${Loc.f("verifica non riuscita (errore di lettura, non di rete)")}")
                    return
                }
                continue
            }
            Log.e(TAG, "IMPRONTA DIVERSA — attesa ${spec.sha256}, ottenuta $ottenuta")
            // Resuming would only reuse bad bytes, so the next round downloads everything again.
            tmp.delete(); meta.delete()
            if (giroEsterno == 3) {
                onStato("error: ${Loc.f("il file scaricato non è integro dopo 3 tentativi. Prova con un'altra rete.")}")
                return
            }
        }
    }

    private fun promuovi(tmp: File, meta: File, dest: File) {
        // A failed rename propagates out of ensureModels. The .part and the meta stay in place.
        if (!tmp.renameTo(dest)) throw RuntimeException(Loc.f("rename fallito: {0}", tmp.name))
        meta.delete()
    }

    /** Abort se mancano più di 1 GB rispetto al requisito (tolleranza: il
     *  sistema vede meno memoria della dichiarata). */
    private fun ramInsufficiente(
        ctx: Context,
        minRamGb: Int,
        onStato: (String) -> Unit
    ): Boolean {
        if (minRamGb <= 0) return false
        // Without an ActivityManager the RAM check is skipped.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val ramGb = mi.totalMem.toDouble() / (1024 * 1024 * 1024)
        // This allows a 1 GB shortfall. For example, with minRamGb 8, 7.3 GB passes and 6.9 GB
        // aborts.
        if (ramGb >= minRamGb - 1) return false
        Log.e(TAG, "RAM insufficiente: %.1f GB rilevati, ne servono almeno $minRamGb".format(ramGb))
        onStato("error:low_ram:%.1f:$minRamGb".format(ramGb))
        return true
    }

    /**
     * Scarico con ripresa: il .part riparte da dove si era fermato
     * (HTTP Range). Il meta conserva `url \n identità`, dove l'identità è
     * l'ETag forte o, in mancanza, Last-Modified: serve per If-Range e per
     * buttare un .part di un URL diverso. Con un 416 si legge il totale dal
     * Content-Range: se il .part è già completo si esce, altrimenti si
     * riparte da zero una sola volta.
     */
    private fun scarica(
        url: String,
        tmp: File,
        meta: File,
        attesi: Long,
        onProgress: (Int) -> Unit,
        canRetry: Boolean = true
    ) {
        var offset = if (tmp.exists()) tmp.length() else 0L
        val righeMeta = if (meta.isFile) meta.readLines() else emptyList()

        // meta/.part di un oggetto DIVERSO: riparti da zero
        if (offset > 0L && righeMeta.firstOrNull() != url) {
            tmp.delete()
            meta.delete()
            offset = 0L
        }
        // .part già OLTRE il peso atteso dal manifest: una Range oltre
        // la fine darebbe solo un 416, si riparte da zero
        if (attesi > 0L && offset > attesi) {
            tmp.delete()
            meta.delete()
            offset = 0L
        }
        // .part già pieno secondo il manifest: niente rete, si verifica dopo
        if (attesi > 0L && offset == attesi) return

        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 30_000
        con.readTimeout = 60_000
        // Any 3xx is turned into an error further down instead of being followed.
        con.instanceFollowRedirects = false

        if (offset > 0L) {
            con.setRequestProperty("Range", "bytes=$offset-")
            // If-Range con l'identità salvata: oggetto diverso -> risposta piena
            righeMeta.getOrNull(1)?.takeIf { it.isNotBlank() }?.let {
                con.setRequestProperty("If-Range", it)
            }
        }
        con.connect()

        // 416 Range Not Satisfiable: il totale remoto sta nel Content-Range
        if (con.responseCode == 416) {
            val cr = con.getHeaderField("Content-Range") // "bytes */123456"
            var remoto = -1L
            if (cr != null) {
                val tot = cr.substringAfterLast('/').trim()
                tot.toLongOrNull()?.let { remoto = it }
            }
            con.disconnect()
            // The part is considered complete only when the remote total is known and equals its
            // length. Size and digest are still checked by the caller.
            if (remoto > 0L && tmp.length() == remoto) return // .part già integro
            // .part inutilizzabile (o Content-Range illeggibile): un nuovo
            // tentativo rifarebbe la STESSA richiesta -> riparti pulito, una volta sola.
            tmp.delete()
            meta.delete()
            if (!canRetry) throw RuntimeException(Loc.f("HTTP 416 permanente da {0}", url))
            // The single retry runs with canRetry = false, so a second 416 throws instead of
            // recursing again.
            scarica(url, tmp, meta, attesi, onProgress, canRetry = false)
            return
        }

        // Niente redirect: un indirizzo sbagliato deve dare errore invece
        // di riuscire in silenzio verso un altro indirizzo.
        if (con.responseCode in 300..399) {
            con.disconnect()
            throw RuntimeException(Loc.f("redirect HTTP {0}: il modello non è a questo indirizzo (non ancora sul CDN?)", con.responseCode))
        }
        // Only a 206 means the Range was honoured. A 200 here means the server sent the whole
        // object, either because it ignores Range or because If-Range did not match, so the .part
        // is overwritten from zero.
        val partial = con.responseCode == HttpURLConnection.HTTP_PARTIAL
        if (con.responseCode !in 200..299) {
            con.disconnect()
            throw RuntimeException("HTTP ${con.responseCode} da $url")
        }

        // Content-Type atteso binario: una pagina d'errore testuale con
        // risposta 200 non deve finire nel .part.
        val tipo = (con.contentType ?: "").lowercase()
        // An empty Content-Type is accepted; only declared textual types are rejected.
        if (tipo.isNotEmpty() &&
            (tipo.startsWith("text/") || "html" in tipo || "json" in tipo)) {
            con.disconnect()
            throw RuntimeException(Loc.f("il server ha risposto '{0}' invece del file modello", tipo))
        }
        // Content-Length del corpo (con 206 è il RESTO, non il totale)
        val lunghezza = con.contentLengthLong

        // una risposta piena più piccola di MIN_MODEL_BYTES non è un modello
        if (!partial && lunghezza in 1 until MIN_MODEL_BYTES) {
            con.disconnect()
            throw RuntimeException(Loc.f("file remoto troppo piccolo ({0}B) per essere un modello", lunghezza))
        }

        // una risposta piena deve avere il peso indicato dal manifest
        if (!partial && attesi > 0L && lunghezza > 0L && lunghezza != attesi) {
            con.disconnect()
            throw RuntimeException(Loc.f("peso remoto ({0}) diverso dal manifest ({1})", lunghezza, attesi))
        }

        // risposta piena: si riparte da zero e si salva l'identità
        // dell'oggetto (ETag forte o Last-Modified) per le riprese
        if (!partial) {
            // Weak ETags are skipped because HTTP does not allow them in If-Range. If there is
            // neither a strong ETag nor Last-Modified, the identity is empty and later resumes
            // send no If-Range.
            val etag = con.getHeaderField("ETag")?.takeIf { !it.startsWith("W/") }
            val ident = etag ?: con.getHeaderField("Last-Modified").orEmpty()
            meta.writeText("$url\n$ident")
            // The body is written from byte zero, so the count must restart with it.
            offset = 0L
        }

        val totale = when {
            attesi > 0L -> attesi
            // With a 206 response, Content-Length covers only the remaining bytes. For example, an
            // offset of 300 MB plus 700 MB of body gives a total of 1000 MB. If the length is
            // unknown, progress is not reported.
            partial     -> if (lunghezza > 0L) offset + lunghezza else -1L
            else        -> lunghezza
        }

        con.inputStream.use { input ->
            // append SOLO se il server ha davvero accettato il Range
            FileOutputStream(tmp, partial).use { out ->
                val buf = ByteArray(64 * 1024)
                var fatti = offset
                var lastPct = -1
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    fatti += n
                    if (totale > 0L) {
                        // Capped at 99 so that 100 is reported only once the file has been
                        // promoted. For example, 1000 of 1000 bytes gives 100, which is shown as
                        // 99.
                        val pct = (fatti * 100 / totale).toInt().coerceIn(0, 99)
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
                // un corpo troncato non deve passare come completo
                if (totale > 0L && fatti != totale) {
                    throw RuntimeException(
                        Loc.f("download troncato ({0}/{1} byte) — riproverò", fatti, totale))
                }
            }
        }
        con.disconnect()

        if (tmp.length() < MIN_MODEL_BYTES) {
            val peso = tmp.length()
            tmp.delete(); meta.delete()
            throw RuntimeException(Loc.f("download incompleto/non valido ({0}B)", peso))
        }
    }

    /** Scarica (idempotente) i testi di licenza nella sottocartella
     *  accanto al modello. Errori NON bloccanti: vengono solo registrati
     *  e il file mancante si ritenta alla prossima chiamata. */
    private fun scaricaLicenze(urls: List<String>, modelsDir: File) {
        val cartella = cartellaLicenze(modelsDir)
        cartella.mkdirs()
        urls.ifEmpty { ModelConfig.LICENZE_RISERVA }.forEach { url ->
            val nome = url.substringAfterLast('/')
                .substringBefore('?')
                .replace("..", "").replace('/', '_').replace('\\', '_')
                .ifBlank { "LICENSE.txt" }
            val dest = File(cartella, nome)
            // A non-empty license file already on disk is kept, so repeated calls do not download
            // it again.
            if (dest.isFile && dest.length() > 0L) return@forEach
            try {
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = 15_000
                con.readTimeout = 20_000
                con.instanceFollowRedirects = false
                try {
                    if (con.responseCode !in 200..299) {
                        Log.w(TAG, "licenza $nome: HTTP ${con.responseCode}")
                        return@forEach
                    }
                    val testo = con.inputStream.bufferedReader().use { it.readText() }
                    // A blank body writes nothing, so the file is tried again on the next call.
                    if (testo.isNotBlank()) dest.writeText(testo)
                } finally {
                    con.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "licenza $nome non scaricata: ${e.message}")
            }
        }
    }

    /** Cartella dei testi di licenza accanto al modello (models/licenses). */
    fun cartellaLicenze(modelsDir: File): File = File(modelsDir, "licenses")

    /** Testi di licenza scaricati e non vuoti, ordinati per nome. */
    fun licenzeDisponibili(modelsDir: File): List<File> =
        cartellaLicenze(modelsDir).listFiles()
            ?.filter { it.isFile && it.length() > 0L }
            ?.sortedBy { it.name }
            ?: emptyList()

    private fun sha256(f: File, onProgress: (Int) -> Unit): String {
        val md = MessageDigest.getInstance("SHA-256")
        val totale = f.length()
        FileInputStream(f).use { st ->
            val buf = ByteArray(64 * 1024)
            var fatti = 0L
            var last = -1
            while (true) {
                val n = st.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
                fatti += n
                if (totale > 0L) {
                    // This can reach 100. The same callback restarts from low values after the
                    // download's 99.
                    val pct = (fatti * 100 / totale).toInt().coerceIn(0, 100)
                    if (pct != last) { last = pct; onProgress(pct) }
                }
            }
        }
        // The digest is lowercase hex with two digits per byte. The comparison with the manifest
        // uses ==, so the manifest digest must be written in the same form.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
