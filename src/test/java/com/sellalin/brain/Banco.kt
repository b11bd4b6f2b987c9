/*
 * Shared test helpers. They fake device memory and network through Robolectric shadows, reset the
 * engine's static server and config cache by reflection, write the cached manifest, send HTTP
 * requests with the token, and poll the status. MODELLO is built the same way every run from a
 * fixed seed, so the SHA-256 written to the manifest matches what ServerModello serves.
 * ServerModello listens on a free local port and records each request's Range header, so tests can
 * tell a fresh download from a resumed one.
 */
package com.sellalin.brain

import android.app.ActivityManager
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.Random

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Helpers of the tests: the device, a fresh engine, HTTP calls and a model server on 127.0.0.1. */
object Banco {
    const val TOKEN = "token-di-prova"
    const val FILE = "gemma-4-12B-it.litertlm"
    /**
     * Lazy, so the 21 MiB array (22,020,096 bytes) is built only when a test first uses it.
     */
    val MODELLO: ByteArray by lazy { ByteArray(21 * 1024 * 1024).also { Random(7).nextBytes(it); it[0] = 0x7f } }

    fun app(): Application = RuntimeEnvironment.getApplication()
    fun models(): File = File(app().filesDir, "models").apply { mkdirs() }

    fun dispositivo(ramGb: Double = 16.0, wifi: Boolean = true) {
        val am = app().getSystemService(ActivityManager::class.java)!!
        val mi = ActivityManager.MemoryInfo()
        // Converts GB with powers of 1024; 16.0 gives 17,179,869,184 bytes.
        mi.totalMem = (ramGb * 1024 * 1024 * 1024).toLong()
        shadowOf(am).setMemoryInfo(mi)
        val cm = app().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without NOT_METERED the network counts as mobile only, which ModelloTest uses to reach
        // waiting_wifi.
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Stops the engine's server of an earlier test, so that the next start is a first start. */
    fun azzera() {
        // The old server is stopped before the field is cleared, so port 8090 is free for the next
        // start.
        val campo = LlmEngine::class.java.getDeclaredField("server").apply { isAccessible = true }
        (campo.get(null) as OpenAiServer?)?.stop()
        campo.set(null, null)
        ModelConfig::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    fun avvia(): String = LlmEngine.startAndGetBaseUrl(app(), TOKEN)

    fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The cached manifest that the app reads when the online one can't be had. */
    fun manifest(server: ServerModello) {
        // min_ram_gb 16 matches the default of dispositivo, so an 8 GB device fails the check; the
        // licence URL points at ServerModello.
        File(models(), "model_manifest.json").writeText(JSONObject()
            .put("models", JSONArray().put(JSONObject().put("file", FILE).put("bytes", MODELLO.size.toLong())
                .put("sha256", sha256(MODELLO)).put("min_ram_gb", 16)
                .put("licenses", JSONArray().put(server.url("LICENSE.txt")))))
            .toString())
        File(models(), "model_url.txt").writeText(server.url(FILE) + "\n")
    }

    class Risposta(val codice: Int, val testo: String, val intestazioni: Map<String, List<String>>) {
        fun json() = JSONObject(testo)
    }

    /**
     * token defaults to TOKEN, and null sends no token header; porta defaults to the API on 8090.
     */
    fun http(metodo: String, percorso: String, corpo: String? = null, token: String? = TOKEN, porta: Int = 8090): Risposta {
        val c = URL("http://127.0.0.1:$porta$percorso").openConnection() as HttpURLConnection
        c.requestMethod = metodo
        if (token != null) c.setRequestProperty("X-Develop-Token", token)
        if (corpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(corpo.toByteArray()) }
        }
        // HttpURLConnection throws on inputStream for status 400 or above, so errorStream is read
        // instead; it can be null, which gives empty text. The header map's null key, the status
        // line, is dropped.
        val st = if (c.responseCode < 400) c.inputStream else c.errorStream
        return Risposta(c.responseCode, st?.bufferedReader()?.use { it.readText() } ?: "", c.headerFields.filterKeys { it != null })
    }

    fun stato(): JSONObject = http("GET", "/v1/status").json()

    /** Polls /v1/status until [fatto]; returns every status seen on the way. */
    fun attendi(secondi: Int = 60, fatto: (JSONObject) -> Boolean): List<String> {
        val visti = ArrayList<String>()
        val fine = System.currentTimeMillis() + secondi * 1000L
        while (System.currentTimeMillis() < fine) {
            val s = try { stato() } catch (e: Exception) { null }
            if (s != null) {
                if (visti.lastOrNull() != s.getString("status")) visti.add(s.getString("status"))
                if (fatto(s)) return visti
            }
            Thread.sleep(50)
        }
        throw AssertionError("stato atteso mai raggiunto: $visti")
    }

    fun pronto() = attendi { it.getString("status") == "ready" }

    /** The model file in place, as if an earlier start had downloaded it. */
    fun modelloGiaScaricato() = File(models(), FILE).writeBytes(MODELLO)

    /** Serves the model (with Range) and a licence on 127.0.0.1; records each request's Range. */
    class ServerModello : AutoCloseable {
        val range: MutableList<String?> = Collections.synchronizedList(ArrayList())
        // Port 0 picks a free port, which url reads back.
        private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

        init {
            srv.createContext("/$FILE") { ex ->
                val r = ex.requestHeaders.getFirst("Range")
                range.add(r)
                // A "bytes=N-" header gives the start offset. Without Range the reply is a full
                // 200; with "bytes=11010048-" it is a 206 with Content-Range "bytes
                // 11010048-22020095/22020096" and an 11,010,048-byte body.
                val da = r?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                ex.responseHeaders.add("Content-Type", "application/octet-stream")
                if (r != null) ex.responseHeaders.add("Content-Range", "bytes $da-${MODELLO.size - 1}/${MODELLO.size}")
                ex.sendResponseHeaders(if (r != null) 206 else 200, (MODELLO.size - da).toLong())
                ex.responseBody.use { it.write(MODELLO, da, MODELLO.size - da) }
            }
            srv.createContext("/LICENSE.txt") { ex ->
                val b = "Testo della licenza di prova".toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            srv.start()
        }

        fun url(nome: String) = "http://127.0.0.1:${srv.address.port}/$nome"
        override fun close() = srv.stop(0)
    }
}
