/*
 * Starts an OpenAI-style HTTP server on loopback port 8090 once, then on a background thread finds
 * or downloads a model file, picks a reply-token budget from device RAM, and loads the model with
 * the LiteRT-LM engine. The loader tries GPU and CPU backends, each with and without vision.
 * Progress and failures are reported only by writing fields and status text on the shared
 * OpenAiServer instance. A marker file holds the label of the backend being tried, so one that
 * killed the process is skipped on the next launch. A cycle-counter file stops endless retries
 * when every backend is marked. startAndGetBaseUrl is the only public entry point that starts all
 * of this.
 */
package com.sellalin.brain

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.sellalin.brain.speed.CpuTopology
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import java.io.File

object LlmEngine {

    private const val PORT = 8090
    private const val OPENAI_BASE = "http://127.0.0.1:$PORT/v1"

    /**
     * Passed as onProgress to ModelDownloader.ensureModels; it only stores the percentage on the
     * server.
     */
    private fun onDownloadProgress(server: OpenAiServer, pct: Int) {
        server.downloadPct = pct
    }

    private fun reportStatus(server: OpenAiServer, status: String) {
        server.statusText = status
    }

    /** Budget di risposta per questa combinazione telefono/modello. Legge la RAM:
     *  sotto la soglia del modello, o con il sistema in memoria bassa, si scende di livello.
     *  Mai maggiore del valore configurato. */
    private fun budgetRisposta(ctx: Context, configurato0: Int, minRamGb: Int): Int {
        // Example: configured 1000 picks index 2 (768). With 6 GB RAM and a threshold of 8, it
        // drops one step to 512 and returns min(512, 1000) = 512. Configured 300 matches no level,
        // so it starts at 512 and returns min(512, 300) = 300.
        val livelli = intArrayOf(2048, 1280, 768, 512)
        val configurato = if (configurato0 <= 0) 1280 else configurato0 // valore non configurato (0) = 1280
        var livello = livelli.indexOfFirst { it <= configurato }
        if (livello < 0) livello = livelli.lastIndex
        try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            val ramGb = mi.totalMem / (1024.0 * 1024.0 * 1024.0)
            // totalMem is converted to GiB as a Double, so a fractional 7.6 is still below a
            // threshold of 8.
            if (ramGb < minRamGb) livello++            // sotto il minimo dichiarato → scendi di un passo
            if (ramGb < minRamGb - 2) livello++        // molto sotto → due passi
            if (mi.lowMemory) livello++                // memoria già bassa ora
            Log.i("LlmEngine", "RAM %.1f GB (soglia %d) → budget risposta %d token".format(ramGb, minRamGb, livelli[livello.coerceIn(0, livelli.lastIndex)]))
        } catch (e: Exception) {
            // If memory can't be read, the level stays the one chosen from the configured value
            // alone.
            Log.w("LlmEngine", "RAM non leggibile (" + e.message + "): budget invariato")
        }
        // Up to three steps can push the index past the end of the array, so it is clamped to 3
        // (512). The configured value is still an upper bound.
        return minOf(livelli[livello.coerceIn(0, livelli.lastIndex)], configurato)
    }

    private val MODEL_EXTS = setOf("litertlm")
    private val MODEL_EXTS_OBSOLETI = setOf("task")

    /**
     * Has side effects: it deletes every .task file and any .litertlm file that fails the checks
     * below. It returns the largest remaining .litertlm file, or null if the directory can't be
     * listed or nothing is left.
     */
    private fun findModel(dir: File): File? {
        dir.listFiles()?.filter { it.extension in MODEL_EXTS_OBSOLETI }?.forEach { obsoleto ->
            Log.i("LlmEngine", "rimuovo modello obsoleto ${obsoleto.name} (${obsoleto.length()} byte)")
            obsoleto.delete()
        }
        return dir.listFiles()
            ?.filter { it.extension in MODEL_EXTS }
            ?.filter { f ->
                val ok = f.length() >= 20L * 1024 * 1024 && !looksLikeText(f)
                if (!ok) f.delete()
                ok
            }
            ?.maxByOrNull { it.length() }
    }

    /**
     * Ok carries an engine that is already initialized and has answered a test message.
     * DeviceIncompatibile is returned when an engine started but could not generate, or when every
     * backend stayed marked for a second cycle. Otherwise the result is FileNonCaricabile.
     */
    sealed class Esito {
        class Ok(val engine: Engine) : Esito()
        object FileNonCaricabile : Esito()
        object DeviceIncompatibile : Esito()
    }

    @Volatile var cpuMaxKhz: List<Long> = emptyList()
    @Volatile var cpuThreads: Int = -1
    @Volatile var cpuParts: List<String> = emptyList()
    @Volatile var coreGrandi: Int = -1
    @Volatile var cpuSource: String = "-"

    private fun loadEngine(ctx: Context, model: File, srv: OpenAiServer): Esito {
        val t = CpuTopology.detect()
        cpuMaxKhz = t.maxFreqKhz; cpuParts = t.parts; coreGrandi = t.bigCores; cpuThreads = t.threads; cpuSource = t.source
        // The CPU backend uses the thread count detected by CpuTopology.
        val cpu = Backend.CPU(t.threads, null)
        // Tried in this order; the first backend that both initializes and answers wins.
        val tentativi = listOf<Triple<Backend, Boolean, String>>(
            Triple(Backend.GPU(), true, "GPU+visione"),
            Triple(Backend.GPU(), false, "GPU"),
            Triple(cpu, true, "CPU+visione"),
            Triple(cpu, false, "CPU"),
        )
        val crashFile = File(ctx.filesDir, "backend_crash_v46.txt")
        // Marker files with any other name are deleted, so only the current one is consulted.
        try { ctx.filesDir.listFiles()?.filter { it.name.startsWith("backend_crash") && it.name != crashFile.name }?.forEach { it.delete() } } catch (_: Exception) {}
        // Labels still in the file belong to attempts that never reached either removal point,
        // because the process died during them.
        var uccisi: Set<String> = try { if (crashFile.isFile) crashFile.readLines().map(String::trim).filter(String::isNotBlank).toSet() else emptySet() } catch (_: Exception) { emptySet() }
        val cicliFile = File(ctx.filesDir, "backend_cicli_v46.txt")
        // Every label counts as skipped when any GPU label and both CPU labels are marked. The
        // first time, the markers are cleared and the counter is set to 1. If it happens again
        // before a successful load deletes the counter, the device is declared incompatible.
        if (tentativi.all { isSkipped(uccisi, it.third) }) {
            val cicli = try { cicliFile.readText().trim().toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
            if (cicli >= 1) {
                Log.e("LlmEngine", "nessun backend utilizzabile: dispositivo incompatibile")
                return Esito.DeviceIncompatibile
            }
            Log.w("LlmEngine", "lapide vietava ogni combinazione: azzerata, riprovo tutto (giro ${cicli + 1})")
            try { cicliFile.writeText((cicli + 1).toString()) } catch (_: Exception) {}
            crashFile.delete()
            uccisi = emptySet()
        }
        var dispositivoIncompatibile = false
        for ((backend, supportaVisione, etichetta) in tentativi) {
            if (isSkipped(uccisi, etichetta)) { Log.w("LlmEngine", "salto $etichetta: aveva fatto morire il processo"); continue }
            // Written before the attempt so that a native crash leaves the label behind. Both the
            // success path and the catch path remove it again.
            try { crashFile.appendText("$etichetta\n") } catch (_: Exception) {}
            var engine: Engine? = null
            // il motore si è avviato ma non riesce a rispondere
            var infrenabile = false
            try {
                engine = Engine(
                    EngineConfig(
                        modelPath = model.absolutePath,
                        backend = backend,
                        visionBackend = if (supportaVisione) backend else null,
                        maxNumTokens = MAX_TOKENS,
                        maxNumImages = if (supportaVisione) 10 else null,
                        cacheDir = File(ctx.noBackupFilesDir, "litert_cache").apply { mkdirs() }.absolutePath,
                    )
                )
                engine.initialize()
                // Only after a successful initialize: cache entries whose names don't start with
                // the model file name are deleted.
                try { File(ctx.noBackupFilesDir, "litert_cache").listFiles()?.forEach { if (!it.name.startsWith(model.name)) it.delete() } } catch (_: Exception) {}
                try {
                    // A one-token reply proves the engine can really generate. If it fails,
                    // infrenabile is set and the error is rethrown to the outer catch.
                    engine.createConversation(ConversationConfig()).use { c -> c.sendMessage("ok", maxTokens = 1) }
                    srv.hasVision = supportaVisione
                    srv.backendAttivo = etichetta
                    rimuoviRiga(crashFile, etichetta)
                    try { cicliFile.delete() } catch (_: Exception) {}
                    Log.i("LlmEngine", "modello caricato e provato con backend $etichetta")
                    return Esito.Ok(engine)
                } catch (err: Exception) {
                    infrenabile = true
                    throw err
                }
            } catch (e: Exception) {
                // The loop still continues; a later backend that succeeds returns Ok regardless of
                // this flag.
                if (infrenabile) dispositivoIncompatibile = true
                // The failed engine is closed before the next backend is tried; close errors are
                // ignored.
                try { engine?.close() } catch (_: Exception) {}
                rimuoviRiga(crashFile, etichetta)
                Log.w("LlmEngine", "load $etichetta fallito: ${e.message}")
            }
        }
        Log.e("LlmEngine", "caricamento modello fallito su tutti i backend (GPU e CPU)")
        return if (dispositivoIncompatibile) Esito.DeviceIncompatibile else Esito.FileNonCaricabile
    }

    /**
     * Rewrites the file trimmed, without blanks and duplicates, and without the label. It deletes
     * the file when nothing is left. Any I/O error, such as a missing file, is ignored.
     */
    private fun rimuoviRiga(file: File, etichetta: String) {
        try {
            val righe = file.readLines().map(String::trim).filter(String::isNotBlank).distinct().filter { r -> r != etichetta }
            if (righe.isEmpty()) file.delete() else file.writeText(righe.joinToString("\n") + "\n")
        } catch (_: Exception) {}
    }

    /** Vero se il backend ha fatto morire il processo, oppure se è una variante GPU
     *  e una qualunque variante GPU lo ha fatto. */
    private fun isSkipped(skip: Set<String>, etichetta: String): Boolean {
        if (skip.contains(etichetta)) return true
        // Example: a marker of "GPU" also skips "GPU+visione". GPU markers never affect the CPU
        // labels.
        if (etichetta.startsWith("GPU") && skip.any { it.startsWith("GPU") }) return true
        return false
    }

    private fun looksLikeText(f: File): Boolean {
        val head = ByteArray(16)
        // A file that can't be read counts as text, so findModel deletes it.
        try { f.inputStream().use { it.read(head) } } catch (e: Exception) { return true }
        val s = String(head).trim().lowercase()
        return s.startsWith("<!do") || s.startsWith("<htm") || s.startsWith("{") || s.startsWith("<?xm")
    }

    private fun modelsDir(ctx: Context): File =
        File(ctx.filesDir, "models").apply { mkdirs() }

    /**
     * Runs on the thread started by startAndGetBaseUrl. Every outcome ends as server.statusText,
     * and only success sets server.llm.
     */
    private fun startServerAsync(context: Context, server: OpenAiServer) {
        try {
            val dir = modelsDir(context)
            server.maxTokens = MAX_TOKENS
            server.appCtx = context.applicationContext
            server.modelsDirPath = dir.absolutePath
            val modello = ModelConfig.perQuestoFlavor(dir)
            // Reply budget comes from the flavor's configured maxTokens and minimum RAM, lowered
            // by budgetRisposta.
            server.replyTokens = budgetRisposta(context, modello.maxTokens, modello.minRamGb)
            server.maxImages = 10
            var candidate: File? = null
            var loaded: Engine? = null
            // At most two passes; the second happens only after a corrupt file was deleted for a
            // new download.
            for (tentativo in 1 until 3) {
                candidate = findModel(dir)
                if (candidate == null) {
                    server.statusText = "downloading"
                    ModelDownloader.ensureModels(
                        context,
                        dir,
                        onStato = { reportStatus(server, it) },
                        onProgress = { onDownloadProgress(server, it) },
                    )
                    candidate = findModel(dir)
                }
                if (candidate == null) {
                    // Nessun modello dopo il tentativo di download: probabile che non ci sia la rete.
                    if (!server.statusText.startsWith("error") && !server.statusText.startsWith("waiting")) {
                        server.statusText = Loc.f("error: modello non presente (serve la rete al primo avvio)")
                    }
                    return
                }
                server.statusText = "loading"
                val esito = loadEngine(context, candidate, server)
                if (esito is Esito.DeviceIncompatibile) {
                    server.statusText = Loc.f("error: questo telefono non riesce a eseguire il motore AI")
                    return
                }
                if (esito is Esito.Ok) {
                    loaded = esito.engine
                    break
                }
                // Il file non si è caricato. Se ha la dimensione attesa (o, con dimensione
                // ignota, è grande) lo si considera integro: non si cancella e si riprova.
                val expected = modello.bytes
                // && binds tighter than ||. With an unknown size (0), a 600 MB file counts as
                // intact because it exceeds 524,288,000 bytes.
                val integro = expected > 0L && candidate.length() == expected
                        || expected == 0L && candidate.length() > 500L * 1024 * 1024
                if (integro) {
                    // Tre tentativi con una pausa di 10 s ciascuno.
                    for (pausa in 1..3) {
                        server.statusText = Loc.f("loading: riprovo {0}/3", pausa)
                        // A collection is requested before each wait, matching the memory-busy
                        // message shown if all three retries fail.
                        System.gc()
                        // If interrupted, the thread stops and the status stays at the last
                        // "riprovo n/3" text.
                        try { Thread.sleep(10_000) } catch (_: InterruptedException) { return }
                        val ritenta = loadEngine(context, candidate, server)
                        if (ritenta is Esito.Ok) {
                            loaded = ritenta.engine
                            break
                        }
                        if (ritenta is Esito.DeviceIncompatibile) {
                            server.statusText = Loc.f("error: questo telefono non riesce a eseguire il motore AI")
                            return
                        }
                    }
                    if (loaded == null) {
                        server.statusText = Loc.f("error: motore non avviato ora (memoria occupata): chiudi del tutto l'app e riaprila")
                        return
                    }
                    // An intact file is never deleted; the outer loop ends here with a loaded
                    // engine.
                    break
                }
                // File corrotto o troncato: si cancella con i resti del download e si riscarica.
                candidate.delete()
                // Leftover partial-download files are removed together with the model.
                File(candidate.absolutePath + ".part").delete()
                File(candidate.absolutePath + ".part.meta").delete()
                server.statusText = Loc.f("error: modello corrotto, lo riscarico")
            }
            // Reached when the second pass also ends with a deleted, unloadable file.
            if (loaded == null) {
                server.statusText = Loc.f("error: modello ancora corrotto dopo un nuovo download")
                return
            }
            server.llm = loaded
            // candidate is non-null here because loaded is only set after a candidate was found.
            // The name is kept up to its first dot.
            server.modelName = candidate!!.name.substringBefore('.')
            server.statusText = "ready"
        } catch (e: Exception) {
            // Any other exception ends loading with its message as the status.
            server.statusText = "error: ${e.message ?: e.toString()}"
        }
    }

    /** Nomi (senza estensione) dei modelli installati; se non ce n'è nessuno, il modello predefinito. */
    fun installedModels(ctx: Context): List<String> {
        // Only model files with a nonzero length count; each name is cut at its first dot, like
        // modelName.
        val found = modelsDir(ctx).listFiles()
            ?.filter { it.extension in MODEL_EXTS && it.length() > 0 }
            ?.map { it.name.substringBefore(".") }
        // With nothing installed, a single fixed default name is returned.
        return if (!found.isNullOrEmpty()) found else listOf("gemma-4-12B-it.litertlm".substringBefore('.'))
    }

    /**
     * Synchronized so concurrent callers can't create two servers on the same port.
     */
    @Synchronized
    @Throws(java.io.IOException::class)
    fun startAndGetBaseUrl(ctx: Context, token: String = ""): String {
        // Later calls return the same URL, whatever state the model loading is in.
        if (server != null) return OPENAI_BASE
        val ownedServer = OpenAiServer(PORT, token)
        // Kept only once it listens, so a failed start is tried again on the next call.
        ownedServer.start(0, false)
        server = ownedServer
        // Loading runs on a new thread so this call returns at once. Callers follow progress
        // through the server's status.
        Thread { startServerAsync(ctx, ownedServer) }.start()
        return OPENAI_BASE
    }

    /**
     * Used both as the engine's maxNumTokens and as server.maxTokens.
     */
    private const val MAX_TOKENS = 4096
    /**
     * Set only inside the synchronized start, and only after the server is listening.
     */
    @Volatile private var server: OpenAiServer? = null
}
