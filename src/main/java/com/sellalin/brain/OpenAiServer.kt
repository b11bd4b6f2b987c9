/*
 * Serves a local OpenAI-style HTTP API over NanoHTTPD, backed by a LiteRT-LM Engine that this
 * class reads but never assigns. serve checks the declared body size and an optional token header,
 * then routes by URI. chat flattens the messages into a character-budgeted text prompt and runs
 * one generation under the LiveSessionGate ticket it takes on arrival. Most requests get a
 * one-shot JSON reply; streaming user chats marked with TAG_CHAT are instead written as SSE events
 * from a background thread through a pipe. Timing and path statistics are written per request and
 * reported by /v1/status, while turns are remembered per system-prompt hash.
 */
package com.sellalin.brain

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Base64

import com.sellalin.brain.speed.ContextBudget
import com.sellalin.brain.speed.LitertApiProof
import com.sellalin.brain.speed.LiveSessionGate
import com.sellalin.brain.speed.RecapBuilder
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig

import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status

/**
 * An empty localToken turns the X-Develop-Token check off for every route; a non-empty one is
 * required on all routes except the license pages.
 */
class OpenAiServer(port: Int, private val localToken: String = "") : NanoHTTPD(port) {

    companion object {
        /**
         * Marker that makes a request background work when found in the system text or in any
         * turn; it is stripped before the prompt is built.
         */
        const val TAG_SFONDO = "<<DEVELOP_ORIGINE:SFONDO>>"
        /**
         * Marker looked for only in the system text; it is what lets a streaming user request take
         * the live-conversation path.
         */
        const val TAG_CHAT = "<<DEVELOP_SESSIONE:CHAT>>"
        /**
         * Sent as the assistant content whenever a generation is cancelled or superseded, so
         * clients can tell it apart from real output.
         */
        const val MOTORE_INTERROTTO = "[[DEVELOP_INTERROTTO]]"
        /**
         * While false, the streaming path and the turn memory depend only on TAG_CHAT being
         * present.
         */
        private const val RIUSO_SESSIONE = false
        /**
         * The limit is 8,000,000 bytes, and the error message reports it as 8 MB through integer
         * division.
         */
        private const val MAX_BODY_BYTES = 8000000L
    }

    /**
     * While null, chat answers 503 through engineNotReady and /v1/models returns an empty list.
     */
    @Volatile var llm: Engine? = null
    /**
     * The prefixes "downloading", "loading" and "error" pick the message that engineNotReady
     * sends.
     */
    @Volatile var statusText: String = "starting"
    @Volatile var downloadPct: Int = 0
    /**
     * substringBeforeLast drops the file extension, so the advertised id is "gemma-4-12B-it".
     */
    @Volatile var modelName: String = "gemma-4-12B-it.litertlm".substringBeforeLast('.')
    @Volatile var hasVision: Boolean = false
    @Volatile var backendAttivo: String = "sconosciuto"
    @Volatile var modelsDirPath: String? = null
    @Volatile var appCtx: Context? = null
    /**
     * These three statistics stay at -1 until the first generation completes.
     */
    @Volatile var ultimaRichiestaMs: Long = -1
    @Volatile var ultimoPromptChar: Int = -1
    @Volatile var ultimaRispostaChar: Int = -1
    /**
     * maxTokens and replyTokens together set the prompt's character budget in chat; replyTokens
     * also caps any max_tokens a request asks for.
     */
    @Volatile var maxTokens: Int = 4096
    @Volatile var replyTokens: Int = 1280
    /**
     * Counted across every message in a request, not per message.
     */
    @Volatile var maxImages: Int = 4
    @Volatile var ultimaOrigine: String = "-"

    /**
     * Hands out a ticket to each arriving chat and runs generation under it; the Superseded
     * exception and cancellation both come through it.
     */
    private val gate = LiveSessionGate()
    /**
     * Thrown after the engine finishes when the gate reports a cancel, and turned into a
     * "cancelled" reply rather than an error.
     */
    class Interrotta : RuntimeException("generazione interrotta dalla chat dell'utente")

    override fun serve(session: IHTTPSession): Response {
        return try {
            // Preflight is answered before the token check, because browsers send OPTIONS without
            // custom headers.
            if (session.method == Method.OPTIONS) {
                return newFixedLengthResponse(Status.OK, "text/plain", "").also { cors(it) }
            }
            if (session.method == Method.POST) {
                // A missing or non-numeric Content-Length counts as 0, so this check only rejects
                // bodies whose declared size is too large.
                val cl = session.headers["content-length"]?.toLongOrNull() ?: 0L
                if (cl > MAX_BODY_BYTES) {
                    val tooBig = JSONObject().put("error", JSONObject()
                        .put("message", Loc.f("body troppo grande (max {0}MB); ridimensionare le immagini", MAX_BODY_BYTES / 1000000))
                        .put("type", "payload_too_large"))
                    // Connection: close keeps the client from reusing a socket that still holds
                    // the unread oversized body.
                    return json(413, tooBig).also { it.addHeader("Connection", "close") }
                }
            }
            // The body is parsed before authorization, and for non-POST methods it is an empty
            // object.
            val body = if (session.method == Method.POST) readBody(session) else JSONObject()

            // License pages are readable without the local token
            val isLicenses = session.method == Method.GET &&
                (session.uri == "/licenses" || session.uri == "/licenses/" || session.uri.startsWith("/licenses/"))
            // NanoHTTPD stores header names in lower case, so the lower-case key matches any
            // casing the client sends.
            if (!isLicenses && localToken.isNotEmpty() &&
                session.headers["x-develop-token"] != localToken) {
                val bad = JSONObject().put("error", JSONObject()
                    .put("message", "token locale mancante o errato").put("type", "unauthorized"))
                return json(401, bad).also { cors(it) }
            }

            when {
                // The reply reports whether a running generation was actually stopped, and
                // ultimoPercorso changes only in that case.
                session.uri.startsWith("/v1/cancel") && session.method == Method.POST -> {
                    val fermato = gate.cancelCurrent()
                    if (fermato) ultimoPercorso = "interrotto:tasto-ferma"
                    json(200, JSONObject()
                        .put("ok", true)
                        .put("cancelled", fermato)
                        .put("interrupted", gate.interrotte))
                }
                // Matching is done by prefix and in this order, so a URI such as /v1/models/x also
                // lands here.
                session.uri.startsWith("/v1/models") -> json(200, modelsJson())
                // The token rate estimates tokens as characters divided by 3.2 and rounds to one
                // decimal; for example, 640 reply chars decoded in 2000 ms gives 200 / 2 = 100.0.
                // It is -1 when no decode time has been measured.
                session.uri.startsWith("/v1/status") -> json(200, JSONObject()
                    .put("status", statusText)
                    .put("download_pct", downloadPct)
                    .put("model", modelName)
                    .put("vision", hasVision)
                    .put("reply_tokens", replyTokens)
                    .put("max_images", maxImages)
                    .put("allow_mobile", appCtx?.let { ModelDownloader.datiMobiliConsentiti(it) } ?: false)
                    .put("licenses", JSONArray(licenzeFile().map { it.name }))
                    .put("backend", backendAttivo)
                    .put("thinking", "off")
                    .put("last_ttft_ms", ultimoTtftMs)
                    .put("last_decode_ms", ultimoDecodeMs)
                    .put("last_decode_toks_per_s_est",
                        if (ultimoDecodeMs > 0) Math.round(ultimaRispostaChar / 3.2 / (ultimoDecodeMs / 1000.0) * 10) / 10.0 else -1)
                    .put("cache_files", appCtx?.let { File(it.noBackupFilesDir, "litert_cache").listFiles()?.size ?: 0 } ?: -1)
                    .put("last_path", ultimoPercorso)
                    .put("conv_chars", convChars)
                    .put("big_cores", LlmEngine.coreGrandi)
                    .put("cpu_threads", LlmEngine.cpuThreads)
                    .put("cpu_source", LlmEngine.cpuSource)
                    .put("cpu_max_khz", JSONArray(LlmEngine.cpuMaxKhz))
                    .put("cpu_parts", JSONArray(LlmEngine.cpuParts))
                    .put("last_request_ms", ultimaRichiestaMs)
                    .put("last_prompt_chars", ultimoPromptChar)
                    .put("last_reply_chars", ultimaRispostaChar)
                    .put("last_origin", ultimaOrigine)
                    .put("interrupted", gate.interrotte)
                    .put("gate_ticket", gate.latestTicket()))
                // Returns 503 without an application context; a POST that carries allow_mobile
                // updates the setting before the current state is echoed back.
                session.uri.startsWith("/v1/net-policy") -> {
                    val ctx = appCtx ?: return json(503, JSONObject().put("error", "contesto non disponibile"))
                    if (session.method == Method.POST && body.has("allow_mobile"))
                        ModelDownloader.consentiDatiMobili(ctx, body.optBoolean("allow_mobile"))
                    json(200, JSONObject()
                        .put("allow_mobile", ModelDownloader.datiMobiliConsentiti(ctx))
                        .put("network", ModelDownloader.statoRete(ctx).name))
                }
                // The license list and single-license pages are the only routes that return HTML.
                session.uri == "/licenses" || session.uri == "/licenses/" ->
                    paginaLicenze()
                session.uri.startsWith("/licenses/") ->
                    paginaLicenza(session.uri.removePrefix("/licenses/"))
                session.uri.startsWith("/v1/chat/completions") -> chat(body)
                session.uri.startsWith("/v1/embeddings") -> embeddings(body)
                else -> json(404, JSONObject().put("error", "not found"))
            }
        } catch (e: Exception) {
            // Any exception escaping a handler, including a bad base64 image, becomes a 500
            // carrying its message, and the connection is closed.
            json(500, JSONObject().put("error", e.message ?: e.toString()))
                .also { it.addHeader("Connection", "close") }
        }
    }

    /**
     * The model id is listed only once an engine is loaded.
     */
    private fun modelsJson(): JSONObject {
        val data = JSONArray()
        if (llm != null) data.put(JSONObject().put("id", modelName).put("object", "model"))
        return JSONObject().put("object", "list").put("data", data)
    }

    /**
     * Turns OpenAI chat messages into one prompt with optional images, then answers on either the
     * streaming path or the one-shot path.
     */
    private fun chat(body: JSONObject): Response {
        val engine = llm ?: return engineNotReady()
        val msgs = body.optJSONArray("messages") ?: JSONArray()

        // Declared with var because it is rebuilt below once the marker tags are stripped.
        var systemText = StringBuilder()
        val turns = ArrayList<String>()
        val images = ArrayList<ByteArray>()
        for (i in 0 until msgs.length()) {
            val m = msgs.getJSONObject(i)
            val role = m.optString("role", "user")
            // Content may be an array of typed parts, a plain string, null, or any other JSON
            // value, which is used through toString.
            val content = m.opt("content")
            var text = ""
            when (content) {
                is JSONArray -> for (j in 0 until content.length()) {
                    val part = content.getJSONObject(j)
                    when (part.optString("type")) {
                        "text" -> text += part.optString("text", "")
                        "image_url" -> {
                            val url = part.optJSONObject("image_url")?.optString("url") ?: ""
                            // Only data URLs carry images here: everything after the first comma
                            // is taken as base64, so a URL with no comma adds no image.
                            val b64 = url.substringAfter(",", missingDelimiterValue = "")
                            if (b64.isNotEmpty()) images.add(Base64.decode(b64, Base64.DEFAULT))
                        }
                    }
                }
                is String -> text = content
                null -> {}
                else -> text = content.toString()
            }
            // Blank messages add no turn, so an image-only message contributes its images but no
            // text.
            if (text.isBlank()) continue
            // Any role other than system or assistant, tool included, is labelled as User.
            when (role) {
                "system" -> systemText.append(text).append("\n\n")
                "assistant" -> turns.add("Assistant: $text\n")
                else -> turns.add("User: $text\n")
            }
        }
        // The vision check runs before the count check, so a text-only model rejects even a single
        // image.
        if (images.isNotEmpty() && !hasVision) {
            return json(400, JSONObject().put("error", JSONObject()
                .put("message", Loc.f("Il modello attuale non supporta le immagini."))
                .put("type", "vision_not_supported")))
        }
        if (images.size > maxImages) {
            return json(400, JSONObject().put("error", JSONObject()
                .put("message", Loc.f("Troppe immagini: massimo {0} per conversazione.", maxImages))
                .put("type", "too_many_images")))
        }
        val contestoReale = systemText.toString()
        // The background marker counts from any turn, while the chat marker counts only from the
        // system text.
        val marcaSfondo = contestoReale.contains(TAG_SFONDO) || turns.any { it.contains(TAG_SFONDO) }
        val marcaChat = contestoReale.contains(TAG_CHAT)
        systemText = StringBuilder(contestoReale.replace(TAG_SFONDO, "").replace(TAG_CHAT, ""))
        for (t in turns.indices) turns[t] = turns[t].replace(TAG_SFONDO, "").replace(TAG_CHAT, "")
        // An explicit develop_origin wins; otherwise the background marker or any image makes the
        // request background work.
        val origine = when {
            body.optString("develop_origin", "") == "sfondo" -> LiveSessionGate.Origin.BACKGROUND
            body.optString("develop_origin", "") == "user" -> LiveSessionGate.Origin.USER
            marcaSfondo || images.isNotEmpty() -> LiveSessionGate.Origin.BACKGROUND
            else -> LiveSessionGate.Origin.USER
        }
        val temperature = body.optDouble("temperature", 0.7).toFloat()

        // Input budget in characters: tokens left after reply and images, about 3 chars per token
        val inputBudget = (maxTokens - replyTokens - images.size * 256)
            .coerceAtLeast(256) * 3
        val prompt = componiPrompt(systemText.toString(), turns, inputBudget)

        // The ticket is taken before the path is chosen, so both the streaming and one-shot paths
        // run under it.
        val currentTicket = gate.arrive(origine)
        ultimaOrigine = if (origine == LiveSessionGate.Origin.USER) "user" else "sfondo"
        val stream = body.optBoolean("stream", false)

        // Only this last user text, without the "User: " prefix, is sent on the streaming path;
        // earlier turns are not resent.
        val ultimoUser = turns.lastOrNull { it.startsWith("User: ") }?.removePrefix("User: ")?.trim()
        val maxTokRichiesti = body.optInt("max_tokens", 0)
        // Any request that fails these conditions, stream=true included, gets a single
        // non-streamed JSON reply.
        if (stream && origine == LiveSessionGate.Origin.USER &&
            (RIUSO_SESSIONE || marcaChat) && images.isEmpty() &&
            systemText.isNotBlank() && !ultimoUser.isNullOrBlank()) {
            return rispostaStream(engine, origine, currentTicket, systemText.toString(),
                ultimoUser, maxTokRichiesti)
        }

        val text = try {
            gate.run(origine, currentTicket) {
                val t0 = SystemClock.elapsedRealtime()
                ultimoPercorso = "oneshot"

                val sampler = SamplerConfig(40, 0.95, temperature, 0)
                val reqMax = body.optInt("max_tokens", 0)
                // A max_tokens of 0, missing or above replyTokens falls back to replyTokens; for
                // example, 200 stays 200 and 5000 becomes 1280 at the defaults.
                val effMax: Int = if (reqMax in 1..replyTokens) reqMax else replyTokens
                val think = ThinkingConfig(false, 0)
                // Each one-shot request gets a fresh conversation, which use closes even when
                // generation throws.
                val conv = engine.createConversation(
                    ConversationConfig(
                        samplerConfig = sampler,
                        maxOutputTokens = effMax,
                        thinkingConfig = think,
                    )
                )
                val out = conv.use { live ->
                    gate.track(live)
                    val parts = ArrayList<Content>()
                    parts.add(Content.Text(prompt))
                    for (img in images) parts.add(Content.ImageBytes(img))
                    val reply = StringBuilder()
                    // The latch blocks this request thread until the async callback reports done
                    // or error.
                    val done = CountDownLatch(1)
                    val err = AtomicReference<Throwable?>(null)
                    val tPrimo = AtomicLong(0)
                    live.sendMessageAsync(Contents.of(parts), object : MessageCallback {
                        override fun onMessage(message: Message) {
                            // compareAndSet records only the arrival time of the first chunk,
                            // which is used for time-to-first-token.
                            tPrimo.compareAndSet(0, SystemClock.elapsedRealtime())
                            for (c in message.contents.contents)
                                if (c is Content.Text) reply.append(c.text)
                        }
                        override fun onDone() = done.countDown()
                        override fun onError(t: Throwable) { err.set(t); done.countDown() }
                    })
                    // The cancel check runs before the error check, so an engine error caused by a
                    // cancel is reported as Interrotta.
                    if (!done.await(300, TimeUnit.SECONDS)) throw RuntimeException("generazione oltre i 300s")
                    if (gate.cancelled()) throw Interrotta()
                    err.get()?.let { throw RuntimeException("motore: ${it.message}", it) }
                    val tFine = SystemClock.elapsedRealtime()
                    // t0 is taken inside gate.run, so time spent waiting for the gate is left out
                    // of both figures.
                    ultimoTtftMs = if (tPrimo.get() > 0) tPrimo.get() - t0 else -1
                    ultimoDecodeMs = if (tPrimo.get() > 0) tFine - tPrimo.get() else -1
                    reply.toString()
                }
                ultimaRichiestaMs = SystemClock.elapsedRealtime() - t0
                ultimoPromptChar = prompt.length
                ultimaRispostaChar = out.length
                // Marked user chats record the exchange in the memory for this system prompt even
                // on the one-shot path; memoriaPer must run first to select that memory.
                if (origine == LiveSessionGate.Origin.USER &&
                    (RIUSO_SESSIONE || marcaChat) && images.isEmpty() &&
                    !ultimoUser.isNullOrBlank()) {
                    memoriaPer(systemText.toString().hashCode())
                    ricordaTurno(ultimoUser, out)
                }
                out
            }
        } catch (_: LiveSessionGate.Superseded) {
            return rispostaInterrotta("superata da un messaggio piu' recente")
        } catch (_: Interrotta) {
            return rispostaInterrotta("interrotta dalla chat dell'utente")
        }

        // The one-shot path always reports finish_reason "stop".
        return json(200, JSONObject()
            .put("id", "chatcmpl-local")
            .put("object", "chat.completion")
            .put("model", modelName)
            .put("choices", JSONArray().put(
                JSONObject().put("index", 0)
                    .put("message", JSONObject().put("role", "assistant").put("content", text))
                    .put("finish_reason", "stop")
            )))
    }

    /**
     * Builds a 503 whose message depends on the prefix of statusText, with download progress
     * included while downloading.
     */
    private fun engineNotReady(): Response {
        val messaggio = when {
            statusText.startsWith("downloading") ->
                Loc.f("Il modello si sta scaricando ({0}%). Riprova tra poco.", downloadPct)
            statusText.startsWith("loading") -> Loc.f("Il modello si sta caricando. Riprova tra poco.")
            statusText.startsWith("error") -> Loc.f("Motore in errore: {0}", statusText)
            else -> Loc.f("Motore non ancora pronto ({0}).", statusText)
        }
        return json(503, JSONObject().put("error", JSONObject()
            .put("message", messaggio).put("type", "engine_not_ready")))
    }

    /**
     * State for the conversation used on the streaming path; convChars is reported in /v1/status.
     */
    private var convViva: Conversation? = null
    private var convHash = 0
    private var convChars = 0
    private var convUltimoUso = 0L
    /**
     * Close errors are ignored, and the fields are reset so that no closed conversation stays
     * referenced; convUltimoUso is kept.
     */
    private fun chiudiConv() { try { convViva?.close() } catch (_: Exception) {}; convViva = null; convHash = 0; convChars = 0 }
    /**
     * System text gets the whole budget when there are no turns, otherwise half. Turns are then
     * taken from newest to oldest until one does not fit. For example, with a budget of 6912 and
     * 5000 system chars, the system text is cut to 3456 and 3456 chars remain; of turns of 1000,
     * 2000 and 1500 chars, the 1500-char turn fits, the 2000-char turn stops the scan, and only
     * the newest turn is kept.
     */
    private fun componiPrompt(sistema: String, turni: List<String>, budget: Int): String {
        val spazioSistema = if (turni.isEmpty()) budget else budget / 2
        val sistemaTagliato = if (sistema.length > spazioSistema) sistema.take(spazioSistema) else sistema
        var restante = budget - sistemaTagliato.length
        val teniamo = ArrayList<String>()
        for (t in turni.asReversed()) {
            if (t.length <= restante) { teniamo.add(t); restante -= t.length }
            else break
        }
        teniamo.reverse()
        if (teniamo.isEmpty() && turni.isNotEmpty())
            // If even the newest turn does not fit, its first characters are kept, at least 128 of
            // them, so the prompt can run past the budget.
            teniamo.add(turni.last().take(if (restante < 128) 128 else restante))
        return sistemaTagliato + teniamo.joinToString("")
    }
    /**
     * Keeps the first exchange ever seen in primo and the five most recent exchanges in ultimi.
     */
    class Memoria {
        var primo: Pair<String, String>? = null
        val ultimi = ArrayDeque<Pair<String, String>>()
    }
    /**
     * Keyed by the system prompt's hashCode, so two prompts with equal hashes share one memory.
     */
    private val memorie = HashMap<Int, Memoria>()
    private var memoriaCorrente = Memoria()
    /**
     * Besides looking up the memory, this makes it the target of later ricordaTurno calls.
     */
    private fun memoriaPer(sysHash: Int): Memoria =
        memorie.getOrPut(sysHash) { Memoria() }.also { memoriaCorrente = it }

    /**
     * Values include "oneshot", "nuova", "nuova-stream", "riuso-stream" and "interrotto:...";
     * /v1/status reports it as last_path.
     */
    @Volatile var ultimoPercorso: String = "-"
    /**
     * Returns the first exchange followed by the last three, leaving out the first when it is
     * already among them; with stored A..D it gives A, B, C, D, and with only A and B it gives A,
     * B.
     */
    private fun storiaPerRebuild(): List<RecapBuilder.Turn> {
        val turni = ArrayList<Pair<String, String>>()
        val p = memoriaCorrente.primo
        val recente = memoriaCorrente.ultimi.takeLast(3)
        if (p != null && recente.none { it.first == p.first && it.second == p.second }) turni.add(p)
        turni.addAll(recente)
        return turni.map { RecapBuilder.Turn(it.first, it.second) }
    }
    /**
     * The first exchange is set once; after that ultimi holds at most five exchanges, dropping the
     * oldest.
     */
    private fun ricordaTurno(user: String, assistant: String) {
        if (memoriaCorrente.primo == null)
            memoriaCorrente.primo = Pair(user, assistant)
        memoriaCorrente.ultimi.addLast(Pair(user, assistant))
        while (memoriaCorrente.ultimi.size > 5) memoriaCorrente.ultimi.removeFirst()
    }
    /**
     * Uses HTTP 200 with finish_reason "cancelled" and the marker as content, so the client can
     * detect the interruption.
     */
    private fun rispostaInterrotta(motivo: String): Response {
        ultimoPercorso = "interrotto:$motivo"
        return json(200, JSONObject()
            .put("id", "chatcmpl-local")
            .put("object", "chat.completion")
            .put("model", modelName)
            .put("choices", JSONArray().put(
                JSONObject().put("index", 0)
                    .put("message", JSONObject().put("role", "assistant").put("content", MOTORE_INTERROTTO))
                    .put("finish_reason", "cancelled"))))
    }

    /**
     * Always closes any previous conversation, opens a new one seeded with the system prompt, and
     * sends msg as its only message. Each text chunk goes to sink as it arrives, and the full
     * reply is returned once the engine finishes.
     */
    private fun generaRiuso(
        engine: Engine, sistema: String, msg: String,
        maxTokRichiesti: Int, t0: Long, sink: ((String) -> Unit)? = null
    ): String {
        // Caps the requested token count the same way the one-shot path does.
        val effMax = if (maxTokRichiesti in 1..replyTokens) maxTokRichiesti else replyTokens
        val sysHash = sistema.hashCode()
        memoriaPer(sysHash)
        val now = SystemClock.elapsedRealtime()
        // Idle time and context budget are evaluated, but the conversation is always rebuilt
        val scaduta = convUltimoUso > 0L && now - convUltimoUso > 900_000L
        val misurati = try { convViva?.getTokenCount() ?: 0 } catch (_: Exception) { -1 }
        val decisione = if (misurati >= 0)
            ContextBudget.shouldRebuild(misurati, effMax, ContextBudget.estimateTokens(msg))
        else msg.length

        // The old conversation is closed before the new one is created, so only one is ever live
        // in this path.
        chiudiConv()
        gate.clearDirty()
        convViva = LitertApiProof.liveConversation(engine, sistema, emptyList(), replyTokens)
        convHash = sysHash
        convChars = sistema.length
        ultimoPercorso = "nuova"
        val reply = StringBuilder(); val done = CountDownLatch(1)
        val err = AtomicReference<Throwable?>(null)
        val tPrimo = AtomicLong(0)
        val live = convViva!!
        gate.track(live)
        // effMax is passed per message here, while replyTokens was the limit given when the
        // conversation was built.
        live.sendMessageAsync(Contents.of(listOf(Content.Text(msg))), object : MessageCallback {
            override fun onMessage(message: Message) { tPrimo.compareAndSet(0, SystemClock.elapsedRealtime())
                for (c in message.contents.contents) if (c is Content.Text) {
                    reply.append(c.text)
                    // Sink failures are swallowed so that a client that has disconnected does not
                    // break the engine callback.
                    try { sink?.invoke(c.text) } catch (_: Exception) {}
                } }
            override fun onDone() = done.countDown()
            override fun onError(t: Throwable) { err.set(t); done.countDown() }
        }, emptyMap(), null, null, null, effMax, null, null)
        if (!done.await(300, TimeUnit.SECONDS)) throw RuntimeException("generazione oltre i 300s")
        if (gate.cancelled()) throw Interrotta()
        err.get()?.let { throw RuntimeException("motore: ${it.message}", it) }
        val tFine = SystemClock.elapsedRealtime()
        // t0 comes from the caller, so this time-to-first-token also counts the conversation setup
        // above.
        ultimoTtftMs = if (tPrimo.get() > 0) tPrimo.get() - t0 else -1
        ultimoDecodeMs = if (tPrimo.get() > 0) tFine - tPrimo.get() else -1
        // Adds this message and reply to the system prompt's length to give the conversation size
        // shown in status.
        convChars += msg.length + reply.length
        // Records the time at the start of this call, not when generation finished.
        convUltimoUso = now
        ricordaTurno(msg, reply.toString())
        return reply.toString()
    }

    @Volatile var ultimoTtftMs: Long = -1
    @Volatile var ultimoDecodeMs: Long = -1

    /**
     * Writes SSE events from a daemon thread into a 64 KB pipe that NanoHTTPD reads as a chunked
     * body. The writer blocks whenever the pipe is full, until the reader drains it.
     */
    private fun rispostaStream(
        engine: Engine, origine: LiveSessionGate.Origin,
        currentTicket: Long, sistema: String,
        ultimoUser: String, maxTokRichiesti: Int
    ): Response {
        val pin = PipedInputStream(65536)
        val pout = PipedOutputStream(pin)
        val w = BufferedWriter(OutputStreamWriter(pout, Charsets.UTF_8))
        val lock = Any()
        // Writes are serialized because the sink runs from engine callbacks while this thread
        // writes the final events.
        fun scrivi(ev: String) = synchronized(lock) { w.write(ev); w.flush() }
        // Set when a write fails, which means the client is gone; later events are then skipped
        // and the generation is cancelled.
        var uscitaInterna = false
        val th = Thread {
            try {
                gate.run(origine, currentTicket) {
                    val t0 = SystemClock.elapsedRealtime()
                    try {
                        val txt = generaRiuso(engine, sistema, ultimoUser, maxTokRichiesti, t0) {
                            d -> try { scrivi(sseEvento(d, null)) } catch (_: IOException) { uscitaInterna = true; gate.cancelCurrent() }
                        }
                        ultimaRichiestaMs = SystemClock.elapsedRealtime() - t0
                        ultimoPromptChar = ultimoUser.length
                        ultimaRispostaChar = txt.length
                        // "nuova" set by generaRiuso becomes "nuova-stream".
                        ultimoPercorso = if (ultimoPercorso == "nuova") "nuova-stream" else "riuso-stream"
                        if (!uscitaInterna) scrivi(sseEvento(null, "stop"))
                    } catch (_: Interrotta) {
                        ultimoPercorso = "interrotto:stream"
                        if (!uscitaInterna) scrivi(sseEvento(MOTORE_INTERROTTO, "cancelled"))
                    } catch (e: Exception) {
                        // Any other error closes the live conversation and is sent to the client
                        // as an error event.
                        chiudiConv()
                        if (!uscitaInterna) scrivi("data: ${JSONObject().put("error", JSONObject().put("message", e.message ?: "errore"))}\n\n")
                    }
                    // The block passed to gate.run ends with Unit, so it returns nothing.
                    Unit
                }
            } catch (_: LiveSessionGate.Superseded) {
                // Superseded before generation started, so the client still receives one cancelled
                // event.
                try { scrivi(sseEvento(MOTORE_INTERROTTO, "cancelled")) } catch (_: Exception) {}
            } catch (_: Exception) {
            } finally {
                // [DONE] is always attempted, and closing the writer ends the stream that
                // NanoHTTPD is reading.
                try { scrivi("data: [DONE]\n\n") } catch (_: Exception) {}
                try { w.close() } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; name = "openai-stream" }
        th.start()
        // The response is returned right away and filled while the thread writes;
        // X-Accel-Buffering: no asks proxies not to buffer the events.
        return newChunkedResponse(Status.OK, "text/event-stream; charset=utf-8", pin).apply {
            addHeader("Cache-Control", "no-cache")
            addHeader("X-Accel-Buffering", "no")
            cors(this)
        }
    }

    /**
     * A null delta gives an empty delta object, which the final stop event uses.
     */
    private fun sseEvento(delta: String?, finish: String?): String {
        val deltaJson = JSONObject()
        if (delta != null) deltaJson.put("content", delta)
        val choice = JSONObject().put("index", 0).put("delta", deltaJson)
        if (finish != null) choice.put("finish_reason", finish)
        return "data: " + JSONObject()
            .put("id", "chatcmpl-local")
            .put("object", "chat.completion.chunk")
            .put("model", modelName)
            .put("choices", JSONArray().put(choice)) + "\n\n"
    }

    /**
     * Accepts an array, a string, or any other value as input; a missing input is embedded as the
     * empty string.
     */
    private fun embeddings(body: JSONObject): Response {
        val input = body.opt("input")
        val texts: List<String> = when (input) {
            is JSONArray -> (0 until input.length()).map { input.optString(it, "") }
            is String -> listOf(input)
            else -> listOf(input?.toString() ?: "")
        }
        val data = JSONArray()
        texts.forEachIndexed { i, t ->
            val vec = hashEmbed(t)
            data.put(JSONObject().put("object", "embedding").put("index", i)
                .put("embedding", JSONArray(vec.toList())))
        }
        // Uses a fixed model id, since these vectors do not come from the loaded engine.
        return json(200, JSONObject().put("object", "list").put("model", "local-hash-256").put("data", data))
    }
    // Character 2..4-gram hashing into a normalized vector
    private fun hashEmbed(text: String, dim: Int = 256): DoubleArray {
        val vec = DoubleArray(dim)
        // Lower-casing and collapsing whitespace make the vector depend on neither case nor
        // spacing.
        val lower = text.lowercase().replace("\\s+".toRegex(), " ").trim()
        // Padding with spaces lets n-grams mark the start and end of words.
        val padded = " $lower "
        for (n in 2..4) {
            // Skips any n longer than the padded text; even empty input still yields the two-space
            // bigram, so the norm is never zero for it.
            if (padded.length - n < 0) continue
            for (i in 0..(padded.length - n)) {
                val h = padded.substring(i, i + n).hashCode()
                // Keeps a negative hash inside the range; for example, h = -7 gives (-7 + 256) %
                // 256 = 249.
                val idx = (h % dim + dim) % dim
                // A sign taken from bit 16 of the hash lets colliding n-grams partly cancel
                // instead of always adding up.
                val sign = if ((h ushr 16) and 1 == 1) 1.0 else -1.0
                vec[idx] += sign
            }
        }
        // Scales to unit L2 length, so a dot product of two vectors equals their cosine
        // similarity.
        val norm = kotlin.math.sqrt(vec.sumOf { it * it })
        if (norm > 0) for (i in vec.indices) vec[i] /= norm
        return vec
    }

    private fun cors(r: Response) {
        // Only this single browser origin is allowed to read responses across origins.
        r.addHeader("Access-Control-Allow-Origin", "http://127.0.0.1:8098")
        r.addHeader("Access-Control-Allow-Headers", "Content-Type, X-Develop-Token")
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
    }
    private fun json(code: Int, obj: JSONObject): Response {
        // A code with no matching NanoHTTPD Status is sent as INTERNAL_ERROR.
        val status = Status.values().firstOrNull { it.requestStatus == code } ?: Status.INTERNAL_ERROR
        val r = newFixedLengthResponse(status, "application/json", obj.toString())
        cors(r); return r
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * Wraps the body in a styled page; unlike json, it adds no CORS headers.
     */
    private fun html(corpo: String): Response {
        val pagina = "<!doctype html><html><head><meta charset=\"utf-8\">\n           <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n           <title>" +
            Loc.f("Licenze del modello \u2014 DEVELOP") +
            "</title><style>\n           body{margin:0;padding:20px;background:#FAF7F1;color:#2b2b2b;\n                font-family:system-ui,-apple-system,sans-serif;line-height:1.55}\n           h1{font-size:20px;margin:0 0 4px}\n           a{display:block;padding:14px 16px;margin:10px 0;background:#fff;border-radius:12px;\n             border:1px solid #e6dfd2;color:#2b2b2b;text-decoration:none;font-weight:600}\n           a[href='/licenses'],a.back{display:inline-block;padding:6px 0;margin:0 0 12px;background:none;\n             border:none;font-weight:400;color:#8a6d1f}\n           .s{color:#8a8378;font-size:13px;font-weight:400;display:block}\n           .v{background:#fff;border-left:3px solid #E5A50A;padding:10px 14px;border-radius:8px;font-size:14px}\n           pre{white-space:pre-wrap;word-wrap:break-word;background:#fff;padding:14px;\n               border-radius:12px;border:1px solid #e6dfd2;font-size:12.5px}\n           </style></head><body>" +
            corpo + "</body></html>"
        return newFixedLengthResponse(Status.OK, "text/html; charset=utf-8", pagina)
    }

    // Reads the request body with NanoHTTPD's parseBody: small bodies in memory, larger ones in a temp file
    private fun readBody(session: IHTTPSession): JSONObject {
        // parseBody fills this map with the keys its javadoc describes, including postData for raw
        // bodies.
        val files = HashMap<String, String>()
        // Any POST body that is neither multipart nor form-encoded, JSON included, is stored as
        // postData. A body without a charset is decoded as US-ASCII.
        session.parseBody(files)

        // A missing or malformed JSON body becomes an empty object, so handlers then see no
        // parameters.
        return try { JSONObject(files["postData"] ?: "{}") } catch (e: Exception) { JSONObject() }
    }

    /**
     * Returns an empty list until the models directory path has been set.
     */
    private fun licenzeFile(): List<File> =
        modelsDirPath?.let { ModelDownloader.licenzeDisponibili(File(it)) } ?: emptyList()

    /**
     * File names are URL-encoded in the links and HTML-escaped in the text; sizes are whole
     * kilobytes by integer division.
     */
    private fun paginaLicenze(): Response {
        val file = licenzeFile()
        val elenco = if (file.isEmpty())
            "<p class='v'>" + Loc.f("Le licenze vengono scaricate insieme al modello. Attendi la fine del primo download.") +
                "<br><span class='s'>Licenses are downloaded together with the model.</span></p>"
        else file.joinToString("") { f ->
            "<a href='/licenses/${Uri.encode(f.name)}'>${esc(f.name)}<span class='s'>${f.length() / 1024} KB</span></a>"
        }
        return html("""
            <p><a href='javascript:history.back()' class='back'>← Indietro · Back</a></p>
            <h1>${Loc.f("Licenze del modello")}</h1>
            <p class='s'>Model licenses · Licencias del modelo · Licences du modèle</p>
            <p class='v'>Gemma is provided under and subject to the Gemma Terms of Use
            found at ai.google.dev/gemma/terms</p>
            $elenco
            <p class='s'>${Loc.f("I pesi del modello sono distribuiti <b>non modificati</b>.")}</p>
        """.trimIndent())
    }

    private fun paginaLicenza(nome: String): Response {
        // Only a file returned by licenzeFile can be served; the name is compared after anything
        // from '?' onward is dropped.
        val f = licenzeFile().firstOrNull { it.name == nome.substringBefore('?') }
            ?: return html("<h1>" + Loc.f("Licenza non trovata") + "</h1><p><a href='/licenses'>← Indietro</a></p>")
        // A read failure is shown as the page text instead of producing an error response.
        val testo = try { f.readText() } catch (e: Exception) { Loc.f("Impossibile leggere il file: {0}", e.message) }
        return html("<p><a href='/licenses'>← Indietro</a></p><h1>${esc(f.name)}</h1><pre>${esc(testo)}</pre>")
    }

}
