/*
 * Drives MainActivity and BrainService as a real launch does, with Robolectric shadows used to
 * read the WebView, dialogs, notifications and content resolver. Each test resets the engine and
 * fakes the device through Banco. apri builds and resumes a new activity, web takes its WebView,
 * and avviaServizio starts the service the activity asked for. The tests cover the
 * cookie-then-load startup, the one-time low-memory warning, the JavaScript bridges, link and
 * permission handling, back navigation over an overlay, and the notifier and media sink the
 * service publishes.
 */
package com.sellalin.brain

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import java.io.File
import java.time.Duration
import java.util.Locale

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** The app as a user opens it: MainActivity as Robolectric builds it, and the BrainService it starts. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Before fun prima() {
        Banco.azzera()
        Banco.dispositivo()
    }

    @After fun dopo() = Banco.azzera()

    private fun apri(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The WebView must be child 0 of the content view; overlays are stacked above it, and that is
     * what WebBridge.visibile counts.
     */
    private fun web(act: Activity) = (act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)) as WebView

    /** Starts the service that the activity asked for, as the system would. */
    private fun avviaServizio() {
        // nextStartedService pops the intent the activity passed to startService; the service is
        // then built from that same intent, so its extras reach onStartCommand.
        val intent = shadowOf(Banco.app()).nextStartedService
        assertEquals(BrainService::class.java.name, intent.component!!.className)
        Robolectric.buildService(BrainService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun avvioCaricaLaPaginaDopoIlCookie() {
        val act = apri()
        avviaServizio()
        val web = web(act)
        // The page loads only after the cookie callback, which runs asynchronously, so the loop
        // idles the main looper in 200 ms steps with short real sleeps, for at most 20 seconds,
        // until a URL has been loaded.
        val fine = System.currentTimeMillis() + 20_000
        while (shadowOf(web).lastLoadedUrl == null && System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        assertEquals("http://127.0.0.1:8098/setup-check", shadowOf(web).lastLoadedUrl)
        // The cookie must hold the same token AuthCookie returns, and a 16 GB device must show no
        // warning dialog.
        val token = AuthCookie.token(act)
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1:8098")!!.contains("develop_token=$token"))
        assertNull(ShadowDialog.getLatestDialog())

        // porta 8098 reaches the page server: /health and /setup-check answer, any other path gets
        // 404, and the token from the cookie is accepted by the API on 8090.
        assertEquals(200, Banco.http("GET", "/health", token = null, porta = 8098).codice)
        val pagina = Banco.http("GET", "/setup-check", token = null, porta = 8098)
        assertEquals(String(act.assets.open("webui/setup-check.html").readBytes()), pagina.testo)
        assertEquals(404, Banco.http("GET", "/altro", token = null, porta = 8098).codice)
        assertEquals(200, Banco.http("GET", "/v1/status", token = token).codice)
    }

    @Test @Config(qualifiers = "de-rDE")
    fun avvisoRamUnaSolaVoltaNellaLinguaDelTelefono() {
        // With 8 GB under a German locale the warning appears in German, with a decimal comma in
        // "8,0"; the second apri must not add a dialog, so the warning is remembered across
        // activity instances.
        Banco.dispositivo(ramGb = 8.0)
        apri()
        val d = ShadowDialog.getLatestDialog()!!
        assertTrue(d.isShowing)
        assertEquals("Begrenzter Speicher", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Dieses Telefon hat etwa 8,0 GB"))
        apri()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun pontiRegistratiERispondono() {
        val act = apri()
        val web = web(act)
        val tts = shadowOf(web).getJavascriptInterface("AndroidTTS") as MainActivity.TtsBridge
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidReteBt") as ReteBtBridge)

        ShadowTextToSpeech.addVoice(Voice("it-it-x-male", Locale.ITALY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        tts.speak("buongiorno a tutti", "it-IT")
        val motore = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech waits until the engine reports SUCCESS, which the test fires by hand; idling the
        // main looper then lets the queued text be spoken.
        motore.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("buongiorno a tutti", motore.lastSpokenText)
        // The plain call keeps the default voice; only speakMale picks the male one.
        assertNull(motore.currentVoice)
        // speakMale must switch to the voice added above, found by its male name among the
        // available voices.
        tts.speakMale("ciao", "it-IT")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("it-it-x-male", motore.currentVoice.name)
        tts.stop()
        // stop notifies the page through onTtsEnd, guarded so that nothing fails if the page has
        // no such function.
        assertEquals("window.onTtsEnd && window.onTtsEnd()", shadowOf(web).lastEvaluatedJavascript)

        // With a foreign page loaded, startListening must refuse and report the error 'origin' to
        // the page.
        web.loadUrl("https://altro.example/")
        (shadowOf(web).getJavascriptInterface("AndroidVoice") as MainActivity.VoiceBridge).startListening("it-IT")
        assertEquals("window.onVoiceError && window.onVoiceError('origin')", shadowOf(web).lastEvaluatedJavascript)

        (shadowOf(web).getJavascriptInterface("AndroidScreen") as ScreenBridge).keepOn(true)
        // keepOn(true) must set FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    /**
     * A minimal main-frame GET with a user gesture, used to call shouldOverrideUrlLoading
     * directly.
     */
    private fun richiesta(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun linkEsterniPermessiEFile() {
        val act = apri()
        val web = web(act)
        // The page origin stays in the WebView (false), while any other URL is handed to an
        // ACTION_VIEW intent (true).
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, richiesta("http://127.0.0.1:8098/setup-check")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, richiesta("https://esterno.example/pagina")))
        val fuori = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, fuori.action)
        assertEquals("https://esterno.example/pagina", fuori.dataString)

        val chrome = shadowOf(web).webChromeClient!!
        shadowOf(Banco.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val geo = HashMap<String, Boolean>()
        val cb = GeolocationPermissions.Callback { o, ok, _ -> geo[o] = ok }
        // With location already granted to the app, geolocation is granted only for the exact page
        // origin; a host that merely begins with the same text is denied.
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8098", cb)
        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:8098.evil", cb)
        assertEquals(mapOf("http://127.0.0.1:8098" to true, "http://127.0.0.1:8098.evil" to false), geo)

        val esiti = ArrayList<String>()
        fun permesso(origine: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origine)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<String>) { esiti.add("grant $origine") }
            override fun deny() { esiti.add("deny $origine") }
        }
        // Microphone requests are granted for the page origin and denied for any other, and each
        // result reaches the request only once.
        chrome.onPermissionRequest(permesso("http://127.0.0.1:8098"))
        chrome.onPermissionRequest(permesso("https://altro.example"))
        assertEquals(listOf("grant http://127.0.0.1:8098", "deny https://altro.example"), esiti)

        var scelti: Array<Uri>? = null
        // The chooser must return true and start an activity for result; the Uri in the result
        // data is then passed to the callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { scelti = it }, null))
        val chiesta = shadowOf(act).nextStartedActivityForResult
        val file = Uri.parse("content://documenti/foto.png")
        shadowOf(act).receiveResult(chiesta.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), scelti)
    }

    @Test fun indietroChiudeLOverlayPoiTornaNellaStoria() {
        val act = apri()
        val web = web(act)
        val host = act.findViewById<ViewGroup>(android.R.id.content)!!
        // Any view added above the WebView counts as an overlay.
        host.addView(View(act))
        assertTrue(BrainService.webBridge!!.visibile())
        // The first back press only removes the overlay and leaves history alone; the second, with
        // history available, goes back once and keeps the activity open.
        act.onBackPressed()
        assertFalse(BrainService.webBridge!!.visibile())
        assertEquals(0, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(true)
        act.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(act.isFinishing)

        // Request code 220 routes the result to ReteBtBridge, which passes true to the page's
        // onReteBtPermessi.
        act.onRequestPermissionsResult(220, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("window.onReteBtPermessi && window.onReteBtPermessi(true)", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun notificheEMediaDelServizio() {
        apri()
        avviaServizio()
        // The notifier needs the service started; the notification must be posted on the alert
        // channel, with title and text in its extras.
        BrainService.notifier!!.notify("Promemoria", "Il pane è pronto")
        val nm = Banco.app().getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("develop_brain_alert"))
        val n = shadowOf(nm).allNotifications.single { it.extras.getString("android.title") == "Promemoria" }
        assertEquals("develop_brain_alert", n.channelId)
        assertEquals("Il pane è pronto", n.extras.getString("android.text"))

        val foto = File(Banco.app().cacheDir, "foto.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // With a null second argument, the insert must still record image/png for this .png file
        // and place it under Pictures/DEVELOP.
        BrainService.mediaSink!!.add(foto.absolutePath, null)
        val ins = shadowOf(Banco.app().contentResolver).insertStatements.last().contentValues
        assertEquals("Pictures/DEVELOP", ins.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/png", ins.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
