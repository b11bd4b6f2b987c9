/*
 * Tests the model lifecycle started by LlmEngine: download from ServerModello as the cached
 * manifest says, the hash check, the move from .part to the final file, the engine load, and the
 * waiting and error states. Each test has its own server. The engine is reset before and after
 * every test, and the server is closed after it. Conditions are met through the statuses seen
 * while polling and through the server's Range list.
 */
package com.sellalin.brain

import com.sellalin.brain.Banco.FILE
import com.sellalin.brain.Banco.MODELLO

import java.io.File

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Model download, check, promotion and engine load through LlmEngine.startAndGetBaseUrl. */
@RunWith(RobolectricTestRunner::class)
class ModelloTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and an empty
     * Range list.
     */
    private val server = Banco.ServerModello()

    @Before fun prima() = Banco.azzera()

    @After fun dopo() {
        Banco.azzera()
        server.close()
    }

    private fun part() = File(Banco.models(), "$FILE.part")

    @Test fun scaricaVerificaPromuoveECaricaSuCpuConVisione() {
        Banco.dispositivo()
        Banco.manifest(server)
        assertEquals("http://127.0.0.1:8090/v1", Banco.avvia())
        val visti = Banco.pronto()
        assertTrue(visti.toString(), "downloading" in visti)
        val s = Banco.stato()
        assertEquals("CPU+visione", s.getString("backend"))
        assertEquals("gemma-4-12B-it", s.getString("model"))
        assertTrue(s.getBoolean("vision"))
        assertArrayEquals(MODELLO, File(Banco.models(), FILE).readBytes())
        assertFalse(part().exists())
        // A single request with no Range means a full download from scratch.
        assertEquals(listOf<String?>(null), server.range)
    }

    @Test fun unPartSbagliatoVieneCancellatoERiscaricato() {
        Banco.dispositivo()
        Banco.manifest(server)
        // A .part file of the right size but all ones, with meta naming the same URL, must fail
        // the hash, be deleted and be fetched again without Range.
        part().writeBytes(ByteArray(MODELLO.size) { 1 })
        File(Banco.models(), "$FILE.part.meta").writeText(server.url(FILE) + "\n")
        Banco.avvia()
        Banco.pronto()
        assertArrayEquals(MODELLO, File(Banco.models(), FILE).readBytes())
        assertEquals(listOf<String?>(null), server.range)
    }

    @Test fun unDownloadInterrottoRiprendeConRange() {
        Banco.dispositivo()
        Banco.manifest(server)
        // Half the model is on disk, so exactly one request must resume at byte 11,010,048.
        part().writeBytes(MODELLO.copyOf(MODELLO.size / 2))
        File(Banco.models(), "$FILE.part.meta").writeText(server.url(FILE) + "\n")
        Banco.avvia()
        Banco.pronto()
        assertEquals(listOf<String?>("bytes=${MODELLO.size / 2}-"), server.range)
        assertArrayEquals(MODELLO, File(Banco.models(), FILE).readBytes())
    }

    @Test fun soloDatiMobiliAttendeIlConsenso() {
        Banco.dispositivo(wifi = false)
        Banco.manifest(server)
        Banco.avvia()
        // With no Wi‑Fi the start must wait without a request; allowing mobile data through
        // net-policy lets the download go on to ready.
        Banco.attendi { it.getString("status") == "waiting_wifi" }
        val prima = Banco.http("GET", "/v1/net-policy").json()
        assertFalse(prima.getBoolean("allow_mobile"))
        assertEquals("SOLO_DATI_MOBILI", prima.getString("network"))
        assertEquals(0, server.range.size)

        val dopo = Banco.http("POST", "/v1/net-policy", """{"allow_mobile":true}""").json()
        assertTrue(dopo.getBoolean("allow_mobile"))
        assertEquals("OK", dopo.getString("network"))
        Banco.pronto()
        assertTrue(Banco.http("GET", "/v1/net-policy").json().getBoolean("allow_mobile"))
    }

    @Test fun pocaRamDaErrore() {
        Banco.dispositivo(ramGb = 8.0)
        Banco.manifest(server)
        Banco.avvia()
        val visti = Banco.attendi { it.getString("status").startsWith("error") }
        // The error carries the device RAM, 8.0, and the manifest minimum, 16, and no request is
        // made.
        assertTrue(visti.toString(), visti.last().startsWith("error:low_ram:8.0:16"))
        assertEquals(0, server.range.size)
    }
}
