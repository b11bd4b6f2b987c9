// Host stand-in, not part of the app: opens the app under Robolectric as a phone would. It builds
// MainActivity on a device with the RAM and network given, starts the BrainService that the
// activity asks for, keeps the main looper running, prints the token and each change of
// /v1/status, and keeps 8090 and 8098 up on 127.0.0.1 for the minutes given.
//   -Davvio.minuti=30  -Davvio.ram=16 (GB)  -Davvio.rete=wifi|mobile
//   -Davvio.modello=URL  written to models/model_url.txt, so the model comes from this machine
//   -Davvio.manifest=FILE  copied to models/model_manifest.json, the app's own copy of the manifest
package com.sellalin.brain

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StatoStampato::class])
class AvvioApp {

    @Test
    fun avvia() {
        val minuti = System.getProperty("avvio.minuti", "30").toDouble()
        val app = RuntimeEnvironment.getApplication()
        dispositivo(app, System.getProperty("avvio.ram", "16").toDouble(), System.getProperty("avvio.rete", "wifi"))
        System.getProperty("avvio.modello")?.takeIf { it.isNotBlank() }?.let {
            File(app.filesDir, "models").apply { mkdirs() }.resolve("model_url.txt").writeText(it + "\n")
        }
        System.getProperty("avvio.manifest")?.takeIf { it.isNotBlank() }?.let {
            File(it).copyTo(File(app.filesDir, "models").apply { mkdirs() }.resolve("model_manifest.json"), overwrite = true)
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val servizio = shadowOf(app).nextStartedService
        Robolectric.buildService(BrainService::class.java, servizio).create().startCommand(0, 1)
        val token = AuthCookie.token(app)
        println("token: $token")
        println("pagina: http://127.0.0.1:8098/setup-check (cookie develop_token=$token)")

        val server = LlmEngine::class.java.getDeclaredField("server").apply { isAccessible = true }
        val fine = System.currentTimeMillis() + (minuti * 60_000).toLong()
        var prossimo = 0L
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (System.currentTimeMillis() < prossimo) continue
            prossimo = System.currentTimeMillis() + 1000
            (server.get(null) as OpenAiServer?)?.let { stampa(it) }
        }
    }

    companion object {
        private var ultimo = ""

        /** Prints what /v1/status reports of the server, unless it is the line printed last. */
        @Synchronized
        fun stampa(s: OpenAiServer) {
            val stato = "${s.statusText} ${s.downloadPct}% backend=${s.backendAttivo} model=${s.modelName}"
            if (stato != ultimo) println("status: $stato")
            ultimo = stato
        }
    }

    private fun dispositivo(app: android.app.Application, ramGb: Double, rete: String) {
        val am = app.getSystemService(ActivityManager::class.java)!!
        val mi = ActivityManager.MemoryInfo()
        mi.totalMem = (ramGb * 1024 * 1024 * 1024).toLong()
        shadowOf(am).setMemoryInfo(mi)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (rete == "wifi") shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/** Prints each status as the app sets it on its server, since the poll above, once a second, would
 *  miss "verifying" and "verified", which can last less than a millisecond. */
@Implements(OpenAiServer::class)
class StatoStampato {
    @RealObject
    private lateinit var server: OpenAiServer

    @Implementation
    fun setStatusText(stato: String) {
        reflector(Reale::class.java, server).setStatusText(stato)
        AvvioApp.stampa(server)
    }

    @ForType(OpenAiServer::class)
    interface Reale {
        @Direct
        fun setStatusText(stato: String)
    }
}
