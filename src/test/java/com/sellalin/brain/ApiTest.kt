/*
 * Tests the engine's local HTTP API on port 8090 end to end under Robolectric. Before each test
 * the engine is reset and the device is faked as 16 GB on Wi‑Fi; most tests then put the model
 * file in place, start LlmEngine and poll until the status is ready. Plain JSON replies come
 * through Banco.http. Streamed replies come through chatStream and eventi, which keep only the
 * payload of each "data: " line. The tests fix reply shapes, cancellation, image limits, the
 * CPU-only fallback, embeddings, licence pages, token checks, CORS and the request size limit.
 */
package com.sellalin.brain

import android.util.Base64

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local OpenAI-style API on 8090, with the model already downloaded. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {

    /**
     * azzera must run first because the engine server is static for the whole process; otherwise a
     * test would inherit the server of the test before it.
     */
    @Before fun prima() {
        Banco.azzera()
        Banco.dispositivo()
    }

    @After fun dopo() = Banco.azzera()

    /**
     * The order matters: with the model already on disk the start skips the download, and pronto
     * blocks until status is ready or fails after its timeout.
     */
    private fun avviaPronto() {
        Banco.modelloGiaScaricato()
        Banco.avvia()
        Banco.pronto()
    }

    private fun chatStream(testo: String): HttpURLConnection {
        val c = URL("http://127.0.0.1:8090/v1/chat/completions").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.readTimeout = 30_000
        c.setRequestProperty("X-Develop-Token", Banco.TOKEN)
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The system prompt ends with OpenAiServer.TAG_CHAT; the tests below expect the streamed
        // content to come back equal to the user text.
        val corpo = JSONObject().put("stream", true).put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", "Sei un assistente. ${OpenAiServer.TAG_CHAT}"))
            .put(JSONObject().put("role", "user").put("content", testo)))
        c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        return c
    }

    /**
     * durante receives the running count of data events, so a caller can act in the middle of the
     * stream, as the cancel test does at the second event; blank and other lines are skipped.
     */
    private fun eventi(c: HttpURLConnection, durante: (Int) -> Unit = {}): List<String> {
        val righe = ArrayList<String>()
        c.inputStream.bufferedReader().useLines { seq ->
            for (r in seq) if (r.startsWith("data: ")) { righe.add(r.removePrefix("data: ")); durante(righe.size) }
        }
        return righe
    }

    /**
     * Drops the final [DONE] marker, which is not JSON, and keeps the first choice of every other
     * event.
     */
    private fun delta(eventi: List<String>) = eventi.filter { it != "[DONE]" }.map { JSONObject(it).getJSONArray("choices").getJSONObject(0) }

    @Test fun chatUnaVoltaRispondeDalPrompt() {
        avviaPronto()
        val r = Banco.http("POST", "/v1/chat/completions",
            """{"messages":[{"role":"user","content":"quanto è lontana la luna"}]}""")
        assertEquals(200, r.codice)
        val scelta = r.json().getJSONArray("choices").getJSONObject(0)
        assertEquals("stop", scelta.getString("finish_reason"))
        // Only the end of the content is checked: it must end with the user's question.
        assertTrue(scelta.getJSONObject("message").getString("content").endsWith("quanto è lontana la luna"))
    }

    @Test fun chatInStreamFinisceConDone() {
        avviaPronto()
        val c = chatStream("dimmi qualcosa di bello")
        assertTrue(c.contentType.startsWith("text/event-stream"))
        val ev = eventi(c)
        assertEquals("[DONE]", ev.last())
        val scelte = delta(ev)
        assertEquals("dimmi qualcosa di bello", scelte.joinToString("") { it.getJSONObject("delta").optString("content") })
        assertEquals("stop", scelte.last().getString("finish_reason"))
    }

    @Test fun cancelDuranteLoStreamLoChiude() {
        avviaPronto()
        // Three hundred words, "parola1 parola2 … parola300", make a long stream, so the cancel
        // sent at the second event comes well before the end; the ev.size < 100 check confirms the
        // stream stopped early.
        val c = chatStream((1..300).joinToString(" ") { "parola$it" })
        var fermato: JSONObject? = null
        // The cancel goes on a separate connection from inside the read loop, while the stream
        // connection is still open.
        val ev = eventi(c) { n -> if (n == 2) fermato = Banco.http("POST", "/v1/cancel", "{}").json() }
        assertTrue(fermato!!.getBoolean("cancelled"))
        assertEquals("[DONE]", ev.last())
        val fine = delta(ev).last()
        assertEquals("cancelled", fine.getString("finish_reason"))
        assertEquals(OpenAiServer.MOTORE_INTERROTTO, fine.getJSONObject("delta").getString("content"))
        assertTrue(ev.size < 100)
    }

    private fun conImmagini(n: Int): String {
        val img = "data:image/png;base64," + Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)
        val parti = JSONArray().put(JSONObject().put("type", "text").put("text", "cosa vedi"))
        repeat(n) { parti.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", img))) }
        return JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", parti))).toString()
    }

    @Test fun immaginiRifiutateSenzaVisioneOOltreIlMassimo() {
        avviaPronto()
        // Eleven images is expected to exceed the per-request maximum and get 400 with type
        // too_many_images.
        val troppe = Banco.http("POST", "/v1/chat/completions", conImmagini(11))
        assertEquals(400, troppe.codice)
        assertEquals("too_many_images", troppe.json().getJSONObject("error").getString("type"))

        // CPU+visione killed the process on an earlier start: the engine loads on CPU alone.
        Banco.azzera()
        File(Banco.app().filesDir, "backend_crash_v46.txt").writeText("CPU+visione\n")
        // The reset and a new avvia give a first start with the marker file already on disk.
        Banco.avvia()
        Banco.pronto()
        assertEquals("CPU", Banco.stato().getString("backend"))
        val senza = Banco.http("POST", "/v1/chat/completions", conImmagini(1))
        assertEquals(400, senza.codice)
        assertEquals("vision_not_supported", senza.json().getJSONObject("error").getString("type"))
    }

    @Test fun modelliEdEmbeddings() {
        avviaPronto()
        val modelli = Banco.http("GET", "/v1/models").json().getJSONArray("data")
        assertEquals("gemma-4-12B-it", modelli.getJSONObject(0).getString("id"))

        val dati = Banco.http("POST", "/v1/embeddings", """{"input":["il gatto dorme","il gatto dorme","piove forte"]}""")
            .json().getJSONArray("data")
        // The vectors are compared as JSON text: the two identical inputs must give identical
        // vectors, the third must differ, and each vector has 256 entries.
        val v = (0 until 3).map { dati.getJSONObject(it).getJSONArray("embedding").toString() }
        assertEquals(256, dati.getJSONObject(0).getJSONArray("embedding").length())
        assertEquals(v[0], v[1])
        assertNotEquals(v[0], v[2])
    }

    @Test fun licenzeScaricateConIlModello() {
        // The model server is closed once the engine is ready, so the licence text requested below
        // must come from a copy the app kept during the download.
        Banco.ServerModello().use { server ->
            Banco.manifest(server)
            Banco.avvia()
            Banco.pronto()
        }
        // Licence pages are requested with no token and still expect 200.
        val elenco = Banco.http("GET", "/licenses", token = null)
        assertEquals(200, elenco.codice)
        assertTrue(elenco.testo.contains("href='/licenses/LICENSE.txt'"))
        val una = Banco.http("GET", "/licenses/LICENSE.txt", token = null)
        assertTrue(una.testo.contains("Testo della licenza di prova"))
        // A licence not listed in the manifest still gets a reply, whose page carries the
        // not-found heading; its status code is not checked.
        assertTrue(Banco.http("GET", "/licenses/NOTICE.txt", token = null).testo.contains("<h1>License not found</h1>"))
    }

    @Test fun tokenLimitiPercorsiECors() {
        avviaPronto()
        // A missing token and a wrong token both give 401, while an unknown path with the right
        // token gives 404.
        assertEquals(401, Banco.http("GET", "/v1/status", token = null).codice)
        assertEquals(401, Banco.http("GET", "/v1/status", token = "sbagliato").codice)
        assertEquals(404, Banco.http("GET", "/v1/nessuno").codice)

        // The preflight needs no token, allows only the page origin on 8098, and lists
        // X-Develop-Token among allowed headers so the page may send it cross-origin.
        val opzioni = Banco.http("OPTIONS", "/v1/chat/completions", token = null)
        assertEquals(200, opzioni.codice)
        assertEquals(listOf("http://127.0.0.1:8098"), opzioni.intestazioni["Access-Control-Allow-Origin"])
        assertTrue(opzioni.intestazioni["Access-Control-Allow-Headers"]!!.single().contains("X-Develop-Token"))

        // A raw socket is used so that only headers go out: they declare a Content-Length of
        // 9,000,000 and send no body, and the server must reply 413 from the header alone.
        Socket("127.0.0.1", 8090).use { s ->
            s.getOutputStream().write(("POST /v1/chat/completions HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Develop-Token: ${Banco.TOKEN}\r\n" +
                "Content-Type: application/json\r\nContent-Length: 9000000\r\n\r\n").toByteArray())
            assertEquals("HTTP/1.1 413 Payload Too Large", s.getInputStream().bufferedReader().readLine().trim())
        }
    }
}
