/*
 * Checks Loc.f against the JVM default locale: Spanish and two Chinese variants, the fallback to
 * the Italian source text for an unknown language, and filling of {n} placeholders from the
 * arguments.
 */
package com.sellalin.brain

import java.util.Locale

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LocTest {
    /**
     * The locale is captured when the test instance is created and restored after each test, so
     * the changes here don't leak into other tests.
     */
    private val prima = Locale.getDefault()

    @After fun dopo() = Locale.setDefault(prima)

    @Test fun ogniTabellaTraduceNellaLinguaDelTelefono() {
        Locale.setDefault(Locale("es", "ES"))
        assertEquals("Licencia no encontrada", Loc.f("Licenza non trovata"))
        assertEquals("Servicio DEVELOP", Loc.f("Servizio DEVELOP"))
        assertEquals("error: modelo dañado, lo vuelvo a descargar", Loc.f("error: modello corrotto, lo riscarico"))
        assertEquals("archivo descargado incompleto", Loc.f("file scaricato incompleto"))
        assertEquals("⏹ Detenido", Loc.f("⏹ Fermato"))
        Locale.setDefault(Locale("zh", "TW"))
        assertEquals("\u4e0b\u8f09\u7684\u6a94\u6848\u4e0d\u5b8c\u6574", Loc.f("file scaricato incompleto"))
        Locale.setDefault(Locale("zh", "CN"))
        assertEquals("\u4e0b\u8f7d\u7684\u6587\u4ef6\u4e0d\u5b8c\u6574", Loc.f("file scaricato incompleto"))
    }

    @Test fun ripieghiESegnaposto() {
        Locale.setDefault(Locale("xx"))
        assertEquals("Licenza non trovata", Loc.f("Licenza non trovata"))
        Locale.setDefault(Locale("es"))
        // With no arguments {0} stays literal; with 5 the Spanish sentence gets the number; a null
        // argument becomes empty text, so 512 and null give "512/".
        assertEquals("nessuna chiave {0}", Loc.f("nessuna chiave {0}"))
        assertEquals("Demasiadas imágenes: máximo 5 por conversación.", Loc.f("Troppe immagini: massimo {0} per conversazione.", 5))
        Locale.setDefault(Locale("it", "IT"))
        assertEquals("download troncato (512/ byte) — riproverò", Loc.f("download troncato ({0}/{1} byte) — riproverò", 512, null))
    }
}
