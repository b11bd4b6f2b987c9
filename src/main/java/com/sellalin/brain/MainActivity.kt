/*
 * Hosts a full-screen WebView that shows a page served on the device's loopback address, and links
 * that page to native Android features. On start the activity asks for the microphone, starts
 * BrainService, attaches JavaScript bridges for voice input, speech output, the screen and network
 * Bluetooth, and then loads the page only once the local server answers. The bridge methods are
 * called from page JavaScript and move their work onto the UI thread. They answer by evaluating
 * window.on* callbacks in the same WebView. The activity owns the speechRecognizer and the two
 * mute flags, but VoiceBridge creates and mutes through them, and onPause, onDestroy and
 * stopListening put the audio back. Page navigation, geolocation and WebView permission requests
 * are allowed only for origins that AuthCookie.origineBrain accepts, and a localized low-memory
 * dialog is shown at most once per install.
 */
package com.sellalin.brain

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.net.URL
import java.util.Locale

import org.json.JSONObject

/**
 * Activity unica: WebView a schermo intero che mostra l'interfaccia locale del Cervello.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; onWindowFocusChanged checks isInitialized because
     * focus events are the one path that can arrive without going through onCreate's setup.
     */
    private lateinit var web: WebView

    /** Riconoscimento vocale nativo (android.speech). */
    private var speechRecognizer: SpeechRecognizer? = null

    /** Text-to-speech nativo esposto alla pagina come `window.AndroidTTS`. */
    private var ttsBridge: TtsBridge? = null

    /** Ponte Bluetooth di rete del Cervello (`window.AndroidReteBt`). */
    private var reteBt: ReteBtBridge? = null

    /**
     * Records whether this activity has muted STREAM_MUSIC, so mutaMusica sends a volume
     * adjustment only when the state really changes and repeated unmute calls cost nothing.
     */
    private var musicMuto = false

    /**
     * Same role as musicMuto, for STREAM_SYSTEM; VoiceBridge sets it when listening starts and
     * only ripristinoAudio clears it.
     */
    private var systemMuto = false

    /** Canale di risposta per `<input type=file>` della WebView. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /** Launcher del selettore file di sistema. */
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = fileCallback ?: return@registerForActivityResult
        // Cleared before answering so a later onShowFileChooser does not answer this callback a
        // second time.
        fileCallback = null
        val data = r.data
        // A cancelled picker or a missing intent gives an empty array, so the page's input is
        // still answered and learns that nothing was chosen.
        val uris: Array<Uri> = if (r.resultCode == RESULT_OK && data != null) {
            val clip = data.clipData
            // clipData carries a multi-item selection: picking three files gives an array of three
            // URIs. A single pick arrives only in data.data.
            if (clip != null) {
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } else {
                val uri = data.data
                if (uri != null) arrayOf(uri) else arrayOf()
            }
        } else {
            arrayOf()
        }
        cb.onReceiveValue(uris)
    }

    /**
     * Lazy lookup that may yield null; setMuto goes through ?. so a missing audio service just
     * skips the volume change.
     */
    private val audioManager: AudioManager? by lazy {
        ContextCompat.getSystemService(this, AudioManager::class.java)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Permesso microfono per il riconoscimento vocale.
        run {
            // Only RECORD_AUDIO is requested up front; location is requested later, on the first
            // geolocation prompt from an allowed origin.
            val needed = arrayListOf(Manifest.permission.RECORD_AUDIO)
            val missing = needed.filter {
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            // Request code 100 is not routed in onRequestPermissionsResult, so voice features rely
            // on checking the permission again when they run.
            if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 100)
        }

        // Assicura che il servizio del server sia attivo (no-op se gia' in esecuzione)
        startService(Intent(this, BrainService::class.java))

        // JavaScript and DOM storage must be on for the page and its bridges to work; with
        // mediaPlaybackRequiresUserGesture off, audio can start from script without a tap.
        web = WebView(this)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false  // abilita TTS / audio senza gesto utente
        }

        // Evita di servire una pagina vecchia dalla cache del WebView.
        web.clearCache(true)

        // I link verso l'esterno si aprono nel browser di sistema, non dentro l'app.
        // I link locali restano nella WebView.
        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true cancels the
            // navigation inside the app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                val s = url.toString()
                // For an origin that is not accepted, only http and https links are handed to an
                // external app; other schemes such as mailto: are cancelled without opening
                // anything, and a missing handler is swallowed by the empty catch.
                if (!AuthCookie.origineBrain(s)) {
                    if (s.startsWith("http://") || s.startsWith("https://")) {
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s))) } catch (e: Exception) { }
                    }
                    return true
                }
                return false
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                // A null origin is tested as an empty string and refused like any other foreign
                // origin; retain=false means the answer is not remembered.
                if (!AuthCookie.origineBrain(origin ?: "")) {
                    callback?.invoke(origin, false, false)
                    return
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    callback?.invoke(origin, true, false)
                } else {
                    // While the OS permission is missing, this prompt is refused and the
                    // permission is requested with code 101; the page has to ask for location
                    // again once the user grants it.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 101)
                    callback?.invoke(origin, false, false)
                }
            }

            // For an accepted origin every resource requested (camera, microphone and so on) is
            // granted together, with no per-resource filtering; any other origin is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val origin = request.origin?.toString() ?: ""
                val consenti = AuthCookie.origineBrain(origin)
                runOnUiThread { if (consenti) request.grant(request.resources) else request.deny() }
            }

            // <input type=file> dalla WebView: apre il selettore file di sistema.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Returning false without a callback tells the WebView that no chooser was shown.
                if (filePathCallback == null) return false
                // Se la WebView richiede una seconda selezione prima della
                // risposta della prima, annulla la pendente e prosegui.
                fileCallback?.onReceiveValue(arrayOf())
                fileCallback = filePathCallback
                // createIntent can throw for some accept types, so both the null and the failure
                // cases fall back to a generic GET_CONTENT for any MIME type.
                val intent = try {
                    fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        setType("*/*")
                    }
                } catch (e: Exception) {
                    Intent(Intent.ACTION_GET_CONTENT).apply { setType("*/*") }
                }
                // CATEGORY_OPENABLE limits the picker to items that can be opened as streams,
                // which the content URIs handed back to the page need.
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                return try {
                    fileChooser.launch(Intent.createChooser(intent, "Scegli file"))
                    true
                } catch (e: Exception) {
                    // If the launch fails the stored callback is dropped and false is returned, so
                    // the WebView treats the chooser as not shown.
                    fileCallback = null
                    false
                }
            }
        }

        // Interfaces added with addJavascriptInterface show up as window objects after the next
        // page load; all are registered here before loadWhenBrainUp loads the first page.
        web.addJavascriptInterface(VoiceBridge(this, web), "AndroidVoice")
        web.addJavascriptInterface(ScreenBridge(this), "AndroidScreen")
        // Ponte Bluetooth di rete; tiene un riferimento per onDestroy.
        reteBt = ReteBtBridge(this, web).also {
            web.addJavascriptInterface(it, "AndroidReteBt")
        }
        // TTS nativo: registra il ponte su window.AndroidTTS. Tiene un riferimento per onDestroy.
        ttsBridge = TtsBridge(this, web).also { web.addJavascriptInterface(it, "AndroidTTS") }
        installPurchaseBridgeIfSupported(this, web)
        // After setContentView the WebView has a parent; the cast of web.parent below would fail
        // before this call.
        setContentView(web)

        // Overlay della pagina web sopra la WebView.
        val host = web.parent as ViewGroup
        val appDir = filesDir.absolutePath + "/webui"
        // The overlay is stored in a static field of BrainService, where onBackPressed reads it to
        // decide whether Back closes the overlay first.
        BrainService.webBridge = WebBridge(this, host, appDir)

        abilitaSchermoPieno()
        // The first load goes to the setup-check page, and only after /health has answered.
        loadWhenBrainUp("http://127.0.0.1:8098/setup-check")

        // Avviso una tantum se la RAM e' sotto la soglia consigliata.
        avvisoMemoriaSeServe()
    }

    /**
     * Avvisa una sola volta se la RAM del dispositivo e' sotto [RAM_MINIMA_GB] GB.
     * Il flag [PREF_AVVISATO] viene letto prima di tutto; un fallimento qualunque
     * viene solo loggato e non blocca l'avvio.
     */
    private fun avvisoMemoriaSeServe() {
        try {
            // The flag lives in the "develop_brain" preferences file, so clearing app data shows
            // the dialog again.
            val prefs = getSharedPreferences("develop_brain", Context.MODE_PRIVATE)
            if (prefs.getBoolean(PREF_AVVISATO, false)) return
            val am = getSystemService(ActivityManager::class.java) ?: return
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // totalMem is in bytes and is divided by 2^30: a device reporting 8,053,063,680 bytes
            // gives 7.5, which is below RAM_MINIMA_GB, so the dialog is shown.
            val gb = mi.totalMem.toDouble() / (1024 * 1024 * 1024)
            if (gb >= RAM_MINIMA_GB) return
            // Segna l'avviso come mostrato prima di aprirlo.
            prefs.edit().putBoolean(PREF_AVVISATO, true).apply()
            val locale = Locale.getDefault()
            // The language tag carries the current code, "id" for Indonesian, where language gives
            // the legacy "in".
            val lang = locale.toLanguageTag().substringBefore('-')
            // Country is appended only when present: Locale zh_TW gives "zh-TW", and a plain "fr"
            // locale stays "fr".
            val country = locale.country
            val full = lang + if (country.isNotEmpty()) "-" + country else ""
            // Lookup tries language plus country first, then language alone, then index 0: "zh-TW"
            // matches its own entry, "en-US" falls back to "en", and an unlisted language gets the
            // first entry, Italian.
            val idx = codesLang.indexOf(full).let { if (it >= 0) it else codesLang.indexOf(lang) }.let { if (it >= 0) it else 0 }
            // String.format uses the default locale, so the %.1f figure follows the local decimal
            // separator (7,5 under Italian); the %d slot always receives 16.
            AlertDialog.Builder(this)
                .setTitle(titleRamBassa[idx])
                .setMessage(String.format(bodyRamBassa[idx], gb, 16))
                .setPositiveButton(Loc.f("OK"), null)
                .create()
                .show()
        } catch (e: Exception) {
            // Failures in preferences, the memory query or the dialog are logged as a warning and
            // never stop onCreate.
            Log.w("MainActivity", "avviso memoria saltato: ${e.message}")
        }
    }

    /**
     * Attende che il server locale risponda su /health, poi carica [url];
     * riprova fino a 40 volte ogni 800 ms prima di mostrare un messaggio d'attesa.
     */
    private fun loadWhenBrainUp(url: String, attente: Int = 0) {
        // Verifica salute in background: la connessione non deve occupare il thread UI.
        Thread {
            // Any exception, from refused connection to timeout, counts as not ready; only the
            // connect timeout is set, 1500 ms.
            val pronto = try {
                val conn = URL("http://127.0.0.1:8098/health").openConnection()
                conn.connectTimeout = 1500
                // Opening the stream and closing it right away is enough: a response of any kind
                // counts as up, and no body is read.
                conn.getInputStream().close()
                true
            } catch (e: Exception) {
                false
            }
            // The result is handled on the UI thread because both loadUrl and postDelayed here
            // must run there.
            runOnUiThread {
                if (pronto) {
                    // AuthCookie.applicaPoi runs the lambda that loads the page.
                    AuthCookie.applicaPoi(this) { web.loadUrl(url) }
                    return@runOnUiThread
                }
                // Checks run with attente 0 through 40, 41 checks in total with 800 ms between
                // them (at least 32 s of waiting); only when the check with attente 40 fails is
                // the waiting message shown.
                if (attente < 40) {
                    // Each retry calls the function again and starts a fresh background thread;
                    // postDelayed on the WebView runs the retry on the UI thread.
                    web.postDelayed({ loadWhenBrainUp(url, attente + 1) }, 800)
                } else {
                    // The waiting text goes through Loc.f and is shown as inline HTML; once shown,
                    // no further checks are scheduled.
                    web.loadData("<h2 style='font-family:sans-serif;padding:24px'>" + Loc.f("Avvio in corso\u2026 riapri l'app tra un momento.") + "</h2>",
                        "text/html", "utf-8")
                }
            }
        }.start()
    }

    private fun abilitaSchermoPieno() {
        // The controller is tied to this window and the WebView's insets.
        val controller = WindowInsetsControllerCompat(window, web)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe brings the bars back for a while; onWindowFocusChanged calls this again to hide
        // them after focus returns.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * mutaMusica and mutaSistema change their stream only on a state change, so the many unmute
     * calls from VoiceBridge turn into at most one real adjustment each.
     */
    private fun mutaMusica(muto: Boolean) {
        if (musicMuto == muto) return
        musicMuto = muto
        setMuto(AudioManager.STREAM_MUSIC, muto)
    }

    private fun mutaSistema(muto: Boolean) {
        if (systemMuto == muto) return
        systemMuto = muto
        setMuto(AudioManager.STREAM_SYSTEM, muto)
    }

    /**
     * Unmutes both streams; used on pause, on destroy and when listening stops, so the app never
     * leaves the device muted after it loses the foreground.
     */
    private fun ripristinoAudio() {
        mutaMusica(false)
        mutaSistema(false)
    }

    /**
     * Passing 0 as flags changes volume without showing the system volume UI; exceptions from the
     * audio service are ignored.
     */
    private fun setMuto(stream: Int, muto: Boolean) {
        try {
            audioManager?.adjustStreamVolume(
                stream,
                if (muto) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )
        } catch (e: Exception) { }
    }

    /**
     * Back closes the overlay first, then steps back through WebView history, and only with
     * neither available falls through to the default, which finishes the activity.
     */
    override fun onBackPressed() {
        val webBridge = BrainService.webBridge
        if (webBridge != null && webBridge.visibile()) {
            webBridge.chiudi()
            return
        }
        if (web.canGoBack()) {
            web.goBack()
            return
        }
        super.onBackPressed()
    }

    /**
     * Audio is restored first so the streams are not left muted even if a later release throws;
     * each bridge reference is nulled after release.
     */
    override fun onDestroy() {
        ripristinoAudio()
        speechRecognizer?.destroy()
        speechRecognizer = null
        ttsBridge?.shutdown()
        ttsBridge = null
        reteBt?.release()
        reteBt = null
        super.onDestroy()
    }

    /**
     * Pausing undoes mutes but does not stop a running recognizer; audio is muted again only by
     * the next avvia.
     */
    override fun onPause() {
        super.onPause()
        ripristinoAudio()
    }

    /**
     * Only request code 220 is routed, to the network Bluetooth bridge. An empty grant array, as
     * on a cancelled request, counts as refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 220) {
            val concessi = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            reteBt?.onPermessiResult(concessi)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to the foreground, including the first start, before the page load
        // triggered by loadWhenBrainUp.
        AuthCookie.applica(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the system bars whenever the window regains focus, for example after a dialog
        // closes or after a swipe revealed them.
        if (hasFocus && ::web.isInitialized) {
            abilitaSchermoPieno()
        }
    }

    /** True se c'e' una rete attiva con internet validato. */
    fun reteDisponibile(): Boolean {
        // With no active network getNetworkCapabilities yields null and the result is false;
        // VALIDATED must also be present, so a network that has not passed the system's
        // reachability check counts as unavailable.
        return try {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = manager.getNetworkCapabilities(manager.activeNetwork)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Compares the URL currently loaded, not the one being requested; before any page has loaded
     * url is null and the answer is false.
     */
    fun webIsLocal(w: WebView): Boolean {
        val url = w.url ?: return false
        return AuthCookie.origineBrain(url)
    }

    /**
     * Speech output bridge: page calls go through enqueue, which creates the engine lazily, holds
     * one pending text while it starts up, and then speaks through pronuncia. Progress reaches the
     * page as onTtsStart, onTtsWord and onTtsEnd; every failure or stop ends in onTtsEnd so the
     * page never waits forever.
     */
    class TtsBridge(private val act: MainActivity, private val web: WebView) {
        /**
         * Set by speak or speakMale on the JavaScript thread and read later in pronuncia, so it
         * applies to whichever text is actually spoken next, including a pending one.
         */
        private var preferMale = false
        /**
         * Holds only the latest text sent while the engine was starting; earlier pending texts are
         * overwritten and never spoken.
         */
        private var testoInAttesa: String? = null
        private var tts: TextToSpeech? = null
        /**
         * Separates "engine created" from "engine ready": tts is non-null as soon as construction
         * starts, but speaking must wait for the init callback.
         */
        private var ttsPronto = false
        /**
         * Pending language, paired with testoInAttesa and replaced together with it.
         */
        private var langInAttesa = "it-IT"

        /** Sceglie, se c'e', una voce maschile della lingua richiesta. */
        private fun applyMaleVoice(motore: TextToSpeech, langTag: String) {
            try {
                val locale = Locale.forLanguageTag(langTag)
                val voices = motore.voices ?: return
                // Voices are compared by language alone: "pt-BR" also matches Portuguese voices of
                // other regions. With no voice of that language all voices are candidates, so a
                // voice in another language can be picked.
                val stessaLingua = voices.filter { it.locale.language == locale.language }
                val candidate = if (stessaLingua.isEmpty()) voices.toList() else stessaLingua
                val voce = candidate.firstOrNull {
                    val nome = it.name.lowercase(Locale.ROOT)
                    // "female" contains "male", hence the double test: "en-us-male-1" is picked
                    // and "en-us-female-2" is skipped; when no name matches, the voice chosen by
                    // setLanguage stays.
                    !nome.contains("female") && nome.contains("male")
                }
                if (voce != null) motore.setVoice(voce)
            } catch (e: Exception) { }
        }

        private fun enqueue(testo: String, langTag: String) {
            act.runOnUiThread {
                // First call: starts the engine and stores the text. The init callback speaks it
                // on success; on failure it resets tts to null so the next call tries a new
                // engine, and it sends onTtsEnd.
                if (tts == null) {
                    testoInAttesa = testo
                    langInAttesa = langTag
                    tts = TextToSpeech(act) { status ->
                        act.runOnUiThread {
                            if (status == TextToSpeech.SUCCESS) {
                                ttsPronto = true
                                val inAttesa = testoInAttesa
                                testoInAttesa = null
                                if (inAttesa != null) pronuncia(inAttesa, langInAttesa)
                            } else {
                                tts = null
                                testoInAttesa = null
                                js("window.onTtsEnd && window.onTtsEnd()")
                            }
                        }
                    }
                    return@runOnUiThread
                }
                // Engine exists but init has not finished: the new text replaces any earlier
                // pending one.
                if (!ttsPronto) {
                    testoInAttesa = testo
                    langInAttesa = langTag
                    return@runOnUiThread
                }
                pronuncia(testo, langTag)
            }
        }

        private fun js(chiamata: String) {
            web.evaluateJavascript(chiamata, null)
        }

        private fun pronuncia(testo: String, langTag: String) {
            // Returns if the engine was shut down before the pending text could be spoken.
            val tts = this.tts ?: return
            // The language is set before the voice is picked, so applyMaleVoice only narrows the
            // choice within what setLanguage picked.
            tts.setLanguage(Locale.forLanguageTag(langTag))
            if (preferMale) applyMaleVoice(tts, langTag)
            // The listener is replaced before every utterance; its callbacks come from the
            // engine's thread and are moved to the UI thread before touching the WebView.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    act.runOnUiThread { js("window.onTtsStart && window.onTtsStart()") }
                }

                override fun onDone(utteranceId: String?) {
                    act.runOnUiThread { js("window.onTtsEnd && window.onTtsEnd()") }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    act.runOnUiThread { js("window.onTtsEnd && window.onTtsEnd()") }
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    act.runOnUiThread { js("window.onTtsEnd && window.onTtsEnd()") }
                }

                // start and end are character offsets into testo: for "ciao mondo" the second word
                // arrives as onTtsWord(5,10).
                override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
                    act.runOnUiThread { js("window.onTtsWord && window.onTtsWord($start,$end)") }
                }
            })
            // QUEUE_FLUSH drops anything still playing or queued, so each call interrupts the
            // previous one; every utterance uses the same id.
            tts.speak(testo, TextToSpeech.QUEUE_FLUSH, Bundle(), "dev_tts")
        }

        @JavascriptInterface
        fun isAvailable(): Boolean = true

        /**
         * Called from onDestroy on the UI thread; ttsPronto is reset as well so a later enqueue
         * would start a new engine.
         */
        fun shutdown() {
            testoInAttesa = null
            tts?.stop()
            tts?.shutdown()
            tts = null
            ttsPronto = false
        }

        @JavascriptInterface
        fun speak(testo: String, langTag: String) {
            preferMale = false
            enqueue(testo, langTag)
        }

        @JavascriptInterface
        fun speakMale(testo: String, langTag: String) {
            preferMale = true
            enqueue(testo, langTag)
        }

        /**
         * Also cancels a text still waiting for init, and sends onTtsEnd even when nothing was
         * playing so the page can reset its state.
         */
        @JavascriptInterface
        fun stop() {
            act.runOnUiThread {
                testoInAttesa = null
                tts?.stop()
                js("window.onTtsEnd && window.onTtsEnd()")
            }
        }
    }

    /**
     * Speech input bridge: each start call builds a new SpeechRecognizer stored on the activity,
     * mutes audio while listening starts, and reports to the page through onVoiceRms,
     * onVoicePartial, onVoiceResult and onVoiceError.
     */
    class VoiceBridge(private val act: MainActivity, private val web: WebView) {

        private fun avvia(langTag: String, live: Boolean) {
            act.runOnUiThread {
                // Refuses with 'origin' when the page currently loaded is not accepted by
                // origineBrain, before any recognizer is created.
                if (!act.webIsLocal(web)) {
                    web.evaluateJavascript("window.onVoiceError && window.onVoiceError('origin')", null)
                    return@runOnUiThread
                }
                if (!SpeechRecognizer.isRecognitionAvailable(act)) {
                    web.evaluateJavascript("window.onVoiceError && window.onVoiceError('unavailable')", null)
                    return@runOnUiThread
                }
                // Any earlier recognizer is destroyed first, so at most one recognizer is alive
                // and only the latest call gets callbacks.
                act.speechRecognizer?.destroy()
                val rec = SpeechRecognizer.createSpeechRecognizer(act)
                act.speechRecognizer = rec
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag)
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, live)
                // Live mode ends a phrase after 1200 ms of silence, one-shot mode after 3000 ms;
                // the same value is used for both silence thresholds.
                val silenzio = if (live) 1200L else 3000L
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenzio)
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenzio)
                // Offline recognition is preferred first; onError clears this extra on the same
                // intent for a single online retry.
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                rec.setRecognitionListener(object : RecognitionListener {
                    // Time of the last level sent to the page, used to throttle onRmsChanged.
                    private var ultimoRms = 0L

                    // Unmutes music 300 ms after the recognizer is ready; STREAM_SYSTEM stays
                    // muted until ripristinoAudio.
                    override fun onReadyForSpeech(params: Bundle?) {
                        web.postDelayed({ act.mutaMusica(false) }, 300)
                    }

                    override fun onBeginningOfSpeech() {}

                    override fun onRmsChanged(rmsdB: Float) {
                        val ora = SystemClock.uptimeMillis()
                        // Sends at most one level every 50 ms, about 20 updates a second.
                        if (ora - ultimoRms < 50L) return
                        ultimoRms = ora
                        // Maps dB onto 0..1: rmsdB 4 gives (4+2)/12 = 0.5, -2 or lower gives 0,
                        // and 10 or higher gives 1.
                        val livello = ((rmsdB + 2.0f) / 12.0f).coerceIn(0.0f, 1.0f)
                        web.evaluateJavascript("window.onVoiceRms && window.onVoiceRms($livello)", null)
                    }

                    override fun onBufferReceived(buffer: ByteArray?) {}

                    override fun onEndOfSpeech() {}

                    override fun onError(error: Int) {
                        // Music is unmuted on every error path, whether or not a retry follows.
                        act.mutaMusica(false)
                        // Lingua non disponibile offline; riprova online se c'e' rete.
                        if ((error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) &&
                            act.reteDisponibile() &&
                            intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)) {
                            // Clearing the extra on the shared intent limits the online retry to
                            // one: a second language error finds PREFER_OFFLINE false and goes to
                            // the page.
                            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
                            // The retry reuses this recognizer and listener; if startListening
                            // throws, the error is reported like any other.
                            try {
                                rec.startListening(intent)
                                return
                            } catch (e: Exception) { }
                        }
                        // Both language codes reach the page as 'offline_unavailable' when no network
                        // is available or the online retry could not start. Every other code is
                        // passed as its number.
                        val codice = if (error != SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED &&
                            error != SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) error.toString() else "offline_unavailable"
                        // Codes are either a number or the fixed word offline_unavailable, so the
                        // quotes around them in the JS call are never broken.
                        web.evaluateJavascript("window.onVoiceError && window.onVoiceError('$codice')", null)
                    }

                    override fun onResults(results: Bundle?) {
                        act.mutaMusica(false)
                        // Takes only the top hypothesis; no result gives an empty string, which is
                        // still sent to the page.
                        val testo = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""
                        // JSONObject.quote turns the text into a JS string literal with quotes and
                        // backslashes escaped, so "it's" arrives intact.
                        web.evaluateJavascript("window.onVoiceResult && window.onVoiceResult(" + JSONObject.quote(testo) + ")", null)
                    }

                    override fun onPartialResults(partialResults: Bundle?) {
                        // Partial results go to the page only in live mode, and blank or missing
                        // hypotheses are skipped.
                        if (live && partialResults != null) {
                            val lista = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return
                            val testo = lista.firstOrNull()
                            if (testo != null && !testo.isBlank()) {
                                web.evaluateJavascript("window.onVoicePartial && window.onVoicePartial(" +
                                    JSONObject.quote(testo) + ")", null)
                            }
                        }
                    }

                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                // Both streams are muted just before listening starts; music is unmuted again by
                // onReadyForSpeech, by a result or an error, or by the 1.5 s timer, whichever runs
                // first.
                act.mutaSistema(true)
                act.mutaMusica(true)
                rec.startListening(intent)
                // Fallback unmute in case the recognizer never reports ready; when music is
                // already unmuted the call changes nothing.
                web.postDelayed({ act.mutaMusica(false) }, 1500)
            }
        }

        @JavascriptInterface
        fun startListening(langTag: String) {
            avvia(langTag, false)
        }

        @JavascriptInterface
        fun startListeningLive(langTag: String) {
            avvia(langTag, true)
        }

        /**
         * Stops and destroys the current recognizer, so no further callbacks reach the page, and
         * restores both audio streams even when no recognizer was active.
         */
        @JavascriptInterface
        fun stopListening() {
            act.runOnUiThread {
                act.speechRecognizer?.let {
                    it.stopListening()
                    it.destroy()
                }
                act.speechRecognizer = null
                act.ripristinoAudio()
            }
        }
    }

    /**
     * The three lists below are indexed together by avvisoMemoriaSeServe: entry i of codesLang
     * selects title i and body i, so all three must keep the same order and length, and index 0 is
     * the fallback.
     */
    companion object {
        /** Soglia di RAM (GB) sotto la quale avvisare l'utente. */
        private const val RAM_MINIMA_GB = 15

        /** Flag in `develop_brain`: avviso RAM gia' mostrato. */
        private const val PREF_AVVISATO = "avviso_ram_mostrato"

        // Codici lingua nello stesso ordine dei testi dell'avviso.
        private val codesLang = listOf(
            "it", "en", "es", "fr", "de", "zh", "ja", "ru", "no", "hi", "pt",
            "ar", "ko", "nl", "tr", "pl", "sv", "uk", "el", "vi",
            "zh-TW", "pt-BR",
            "bn", "ur", "id", "fa", "th", "fil", "sw", "ta", "te", "mr",
            "cs", "ro", "hu", "da", "fi", "sk", "bg", "hr", "sl", "lt", "lv", "et", "ga", "mt",
        )
        /**
         * Dialog titles, one per language code in codesLang and in the same order.
         */
        private val titleRamBassa = arrayOf("Memoria limitata", "Limited memory", "Memoria limitada",
            "M\u00e9moire limit\u00e9e", "Begrenzter Speicher", "\u5185\u5b58\u6709\u9650",
            "\u30e1\u30e2\u30ea\u304c\u5c11\u306a\u3081\u3067\u3059",
            "\u041c\u0430\u043b\u043e \u043f\u0430\u043c\u044f\u0442\u0438", "Begrenset minne",
            "\u0938\u0940\u092e\u093f\u0924 \u092e\u0947\u092e\u094b\u0930\u0940",
            "Mem\u00f3ria limitada",
            "\u0630\u0627\u0643\u0631\u0629 \u0645\u062d\u062f\u0648\u062f\u0629",
            "\uba54\ubaa8\ub9ac \ubd80\uc871", "Beperkt geheugen", "S\u0131n\u0131rl\u0131 bellek",
            "Ograniczona pami\u0119\u0107", "Begr\u00e4nsat minne",
            "\u041e\u0431\u043c\u0435\u0436\u0435\u043d\u0430 \u043f\u0430\u043c\u2019\u044f\u0442\u044c",
            "\u03a0\u03b5\u03c1\u03b9\u03bf\u03c1\u03b9\u03c3\u03bc\u03ad\u03bd\u03b7 \u03bc\u03bd\u03ae\u03bc\u03b7",
            "B\u1ed9 nh\u1edb h\u1ea1n ch\u1ebf", "\u8a18\u61b6\u9ad4\u6709\u9650",
            "Mem\u00f3ria limitada",
            "\u09b8\u09c0\u09ae\u09bf\u09a4 \u09ae\u09c7\u09ae\u09b0\u09bf",
            "\u0645\u062d\u062f\u0648\u062f \u0645\u06cc\u0645\u0648\u0631\u06cc",
            "Memori terbatas", "\u062d\u0627\u0641\u0638\u0647 \u0645\u062d\u062f\u0648\u062f",
            "\u0e2b\u0e19\u0e48\u0e27\u0e22\u0e04\u0e27\u0e32\u0e21\u0e08\u0e33\u0e08\u0e33\u0e01\u0e31\u0e14",
            "Limitadong memory", "Kumbukumbu ndogo",
            "\u0b95\u0bc1\u0bb1\u0bc8\u0ba8\u0bcd\u0ba4 \u0ba8\u0bbf\u0ba9\u0bc8\u0bb5\u0b95\u0bae\u0bcd",
            "\u0c2a\u0c30\u0c3f\u0c2e\u0c3f\u0c24 \u0c2e\u0c46\u0c2e\u0c30\u0c40",
            "\u092e\u0930\u094d\u092f\u093e\u0926\u093f\u0924 \u092e\u0947\u092e\u0930\u0940",
            "Omezen\u00e1 pam\u011b\u0165", "Memorie limitat\u0103",
            "Korl\u00e1tozott mem\u00f3ria", "Begr\u00e6nset hukommelse", "Rajallinen muisti",
            "Obmedzen\u00e1 pam\u00e4\u0165",
            "\u041e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0430 \u043f\u0430\u043c\u0435\u0442",
            "Ograni\u010dena memorija", "Omejen pomnilnik", "Ribota atmintis",
            "Ierobe\u017eota atmi\u0146a", "Piiratud m\u00e4lu", "Cuimhne theoranta",
            "Memorja limitata")

        /**
         * Dialog bodies in codesLang order; each takes the measured memory for %.1f first and then
         * the recommended figure for %d, and a body whose placeholders differ would make
         * String.format throw, which the catch turns into a skipped dialog.
         */
        private val bodyRamBassa = arrayOf("Questo telefono ha circa %.1f GB di memoria; questa versione ne consiglia %d. L'app funziona lo stesso, ma le risposte possono essere pi\u00f9 lente.",
            "This phone has about %.1f GB of memory; this version recommends %d. The app still works, but answers may be slower.",
            "Este tel\u00e9fono tiene unos %.1f GB de memoria; esta versi\u00f3n recomienda %d. La aplicaci\u00f3n funciona igual, pero las respuestas pueden ser m\u00e1s lentas.",
            "Ce t\u00e9l\u00e9phone dispose d'environ %.1f Go de m\u00e9moire ; cette version en recommande %d. L'application fonctionne, mais les r\u00e9ponses peuvent \u00eatre plus lentes.",
            "Dieses Telefon hat etwa %.1f GB Speicher; diese Version empfiehlt %d. Die App funktioniert trotzdem, aber die Antworten k\u00f6nnen langsamer sein.",
            "\u8fd9\u90e8\u624b\u673a\u7ea6\u6709 %.1f GB \u5185\u5b58\uff1b\u6b64\u7248\u672c\u63a8\u8350 %d GB\u3002\u5e94\u7528\u4ecd\u53ef\u4f7f\u7528\uff0c\u4f46\u56de\u7b54\u53ef\u80fd\u4f1a\u8f83\u6162\u3002",
            "\u3053\u306e\u30b9\u30de\u30fc\u30c8\u30d5\u30a9\u30f3\u306e\u30e1\u30e2\u30ea\u306f\u7d04%.1f GB\u3067\u3059\u3002\u3053\u306e\u30d0\u30fc\u30b8\u30e7\u30f3\u306e\u63a8\u5968\u306f%d\u3067\u3059\u3002\u30a2\u30d7\u30ea\u306f\u305d\u306e\u307e\u307e\u4f7f\u3048\u307e\u3059\u304c\u3001\u5fdc\u7b54\u304c\u9045\u304f\u306a\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059\u3002",
            "\u041d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043e\u043a\u043e\u043b\u043e %.1f GB \u043f\u0430\u043c\u044f\u0442\u0438; \u044d\u0442\u0430 \u0432\u0435\u0440\u0441\u0438\u044f \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442 %d. \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0432\u0441\u0451 \u0440\u0430\u0432\u043d\u043e \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442, \u043d\u043e \u043e\u0442\u0432\u0435\u0442\u044b \u043c\u043e\u0433\u0443\u0442 \u0431\u044b\u0442\u044c \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0435\u0435.",
            "Denne telefonen har omtrent %.1f GB minne; denne versjonen anbefaler %d. Appen fungerer likevel, men svarene kan bli tregere.",
            "\u0907\u0938 \u092b\u093c\u094b\u0928 \u092e\u0947\u0902 \u0932\u0917\u092d\u0917 %.1f GB \u092e\u0947\u092e\u094b\u0930\u0940 \u0939\u0948; \u092f\u0939 \u0935\u0930\u094d\u0936\u0928 %d \u0905\u0928\u0941\u0936\u0902\u0938\u093f\u0924 \u0915\u0930\u0924\u093e \u0939\u0948\u0964 \u0910\u092a \u092b\u093f\u0930 \u092d\u0940 \u0915\u093e\u092e \u0915\u0930\u0924\u093e \u0939\u0948, \u0932\u0947\u0915\u093f\u0928 \u091c\u0935\u093e\u092c \u0927\u0940\u092e\u0947 \u0939\u094b \u0938\u0915\u0924\u0947 \u0939\u0948\u0902\u0964",
            "Este telem\u00f3vel tem cerca de %.1f GB de mem\u00f3ria; esta vers\u00e3o recomenda %d. A app funciona na mesma, mas as respostas podem ser mais lentas.",
            "\u064a\u062d\u062a\u0648\u064a \u0647\u0630\u0627 \u0627\u0644\u0647\u0627\u062a\u0641 \u0639\u0644\u0649 \u0646\u062d\u0648 %.1f GB \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629\u060c \u0648\u062a\u0648\u0635\u064a \u0647\u0630\u0647 \u0627\u0644\u0646\u0633\u062e\u0629 \u0628\u0640 %d. \u064a\u0639\u0645\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0639 \u0630\u0644\u0643\u060c \u0644\u0643\u0646 \u0627\u0644\u0631\u062f\u0648\u062f \u0642\u062f \u062a\u0643\u0648\u0646 \u0623\u0628\u0637\u0623.",
            "\uc774 \ud734\ub300\ud3f0\uc758 \uba54\ubaa8\ub9ac\ub294 \uc57d %.1f GB\uc774\uba70, \uc774 \ubc84\uc804\uc758 \uad8c\uc7a5 \uba54\ubaa8\ub9ac\ub294 %d GB\uc785\ub2c8\ub2e4. \uc571\uc740 \uadf8\ub300\ub85c \uc791\ub3d9\ud558\uc9c0\ub9cc \ub2f5\ubcc0\uc774 \ub290\ub824\uc9c8 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
            "Deze telefoon heeft ongeveer %.1f GB geheugen; deze versie raadt %d aan. De app werkt toch, maar antwoorden kunnen trager zijn.",
            "Bu telefonda yakla\u015f\u0131k %.1f GB bellek var; bu versiyon %d GB \u00f6neriyor. Uygulama yine de \u00e7al\u0131\u015f\u0131r, ancak yan\u0131tlar daha yava\u015f olabilir.",
            "Ten telefon ma oko\u0142o %.1f GB pami\u0119ci; ta wersja zaleca %d. Aplikacja dzia\u0142a mimo to, ale odpowiedzi mog\u0105 by\u0107 wolniejsze.",
            "Den h\u00e4r telefonen har cirka %.1f GB minne; den h\u00e4r versionen rekommenderar %d. Appen fungerar \u00e4nd\u00e5, men svaren kan bli l\u00e5ngsammare.",
            "\u0426\u0435\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043c\u0430\u0454 \u0431\u043b\u0438\u0437\u044c\u043a\u043e %.1f GB \u043f\u0430\u043c\u2019\u044f\u0442\u0456; \u0434\u043b\u044f \u0446\u0456\u0454\u0457 \u0432\u0435\u0440\u0441\u0456\u0457 \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u043e\u0432\u0430\u043d\u043e %d. \u0417\u0430\u0441\u0442\u043e\u0441\u0443\u043d\u043e\u043a \u043e\u0434\u043d\u0430\u043a\u043e\u0432\u043e \u043f\u0440\u0430\u0446\u044e\u0454, \u0430\u043b\u0435 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0456 \u043c\u043e\u0436\u0443\u0442\u044c \u0431\u0443\u0442\u0438 \u043f\u043e\u0432\u0456\u043b\u044c\u043d\u0456\u0448\u0438\u043c\u0438.",
            "\u0391\u03c5\u03c4\u03cc \u03c4\u03bf \u03c4\u03b7\u03bb\u03ad\u03c6\u03c9\u03bd\u03bf \u03ad\u03c7\u03b5\u03b9 \u03c0\u03b5\u03c1\u03af\u03c0\u03bf\u03c5 %.1f GB \u03bc\u03bd\u03ae\u03bc\u03b7\u03c2\u00b7 \u03b1\u03c5\u03c4\u03ae \u03b7 \u03ad\u03ba\u03b4\u03bf\u03c3\u03b7 \u03c0\u03c1\u03bf\u03c4\u03b5\u03af\u03bd\u03b5\u03b9 %d. \u0397 \u03b5\u03c6\u03b1\u03c1\u03bc\u03bf\u03b3\u03ae \u03bb\u03b5\u03b9\u03c4\u03bf\u03c5\u03c1\u03b3\u03b5\u03af \u03ba\u03b1\u03bd\u03bf\u03bd\u03b9\u03ba\u03ac, \u03b1\u03bb\u03bb\u03ac \u03bf\u03b9 \u03b1\u03c0\u03b1\u03bd\u03c4\u03ae\u03c3\u03b5\u03b9\u03c2 \u03bc\u03c0\u03bf\u03c1\u03b5\u03af \u03bd\u03b1 \u03b5\u03af\u03bd\u03b1\u03b9 \u03c0\u03b9\u03bf \u03b1\u03c1\u03b3\u03ad\u03c2.",
            "\u0110i\u1ec7n tho\u1ea1i n\u00e0y c\u00f3 kho\u1ea3ng %.1f GB b\u1ed9 nh\u1edb; phi\u00ean b\u1ea3n n\u00e0y khuy\u00ean d\u00f9ng %d. \u1ee8ng d\u1ee5ng v\u1eabn ho\u1ea1t \u0111\u1ed9ng, nh\u01b0ng c\u00e2u tr\u1ea3 l\u1eddi c\u00f3 th\u1ec3 ch\u1eadm h\u01a1n.",
            "\u9019\u652f\u624b\u6a5f\u7d04\u6709 %.1f GB \u8a18\u61b6\u9ad4\uff1b\u6b64\u7248\u672c\u5efa\u8b70 %d GB\u3002App \u4ecd\u53ef\u904b\u4f5c\uff0c\u4f46\u56de\u61c9\u53ef\u80fd\u6703\u6bd4\u8f03\u6162\u3002",
            "Este celular tem cerca de %.1f GB de mem\u00f3ria; esta vers\u00e3o recomenda %d. O app funciona mesmo assim, mas as respostas podem ser mais lentas.",
            "\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u09aa\u09cd\u09b0\u09be\u09af\u09bc %.1f GB \u09ae\u09c7\u09ae\u09b0\u09bf \u0986\u099b\u09c7; \u098f\u0987 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7\u09b0 \u099c\u09a8\u09cd\u09af %d \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09be\u09ac\u09bf\u09a4\u0964 \u0985\u09cd\u09af\u09be\u09aa \u09a4\u09ac\u09c1\u0993 \u0995\u09be\u099c \u0995\u09b0\u09ac\u09c7, \u09a4\u09ac\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a7\u09c0\u09b0 \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7\u0964",
            "\u0627\u0633 \u0641\u0648\u0646 \u0645\u06cc\u06ba \u062a\u0642\u0631\u06cc\u0628\u0627\u064b %.1f GB \u0645\u06cc\u0645\u0648\u0631\u06cc \u06c1\u06d2\u061b \u06cc\u06c1 \u0648\u0631\u0698\u0646 %d \u06a9\u06cc \u062a\u062c\u0648\u06cc\u0632 \u062f\u06cc\u062a\u0627 \u06c1\u06d2\u06d4 \u0627\u06cc\u067e \u067e\u06be\u0631 \u0628\u06be\u06cc \u06a9\u0627\u0645 \u06a9\u0631\u062a\u06cc \u06c1\u06d2\u060c \u0644\u06cc\u06a9\u0646 \u062c\u0648\u0627\u0628\u0627\u062a \u0633\u0633\u062a \u06c1\u0648 \u0633\u06a9\u062a\u06d2 \u06c1\u06cc\u06ba\u06d4",
            "Ponsel ini memiliki sekitar %.1f GB memori; versi ini menyarankan %d. Aplikasi tetap berfungsi, tetapi jawaban bisa lebih lambat.",
            "\u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062d\u062f\u0648\u062f %.1f GB \u062d\u0627\u0641\u0638\u0647 \u062f\u0627\u0631\u062f\u061b \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 %d \u0631\u0627 \u062a\u0648\u0635\u06cc\u0647 \u0645\u06cc\u200c\u06a9\u0646\u062f. \u0627\u067e \u0647\u0645\u0686\u0646\u0627\u0646 \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f\u060c \u0627\u0645\u0627 \u067e\u0627\u0633\u062e\u200c\u0647\u0627 \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u06a9\u0646\u062f\u062a\u0631 \u0628\u0627\u0634\u0646\u062f.",
            "\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c\u0e19\u0e35\u0e49\u0e21\u0e35\u0e2b\u0e19\u0e48\u0e27\u0e22\u0e04\u0e27\u0e32\u0e21\u0e08\u0e33\u0e1b\u0e23\u0e30\u0e21\u0e32\u0e13 %.1f GB \u0e40\u0e27\u0e2d\u0e23\u0e4c\u0e0a\u0e31\u0e19\u0e19\u0e35\u0e49\u0e41\u0e19\u0e30\u0e19\u0e33 %d GB \u0e41\u0e2d\u0e1b\u0e22\u0e31\u0e07\u0e17\u0e33\u0e07\u0e32\u0e19\u0e44\u0e14\u0e49 \u0e41\u0e15\u0e48\u0e01\u0e32\u0e23\u0e15\u0e2d\u0e1a\u0e2d\u0e32\u0e08\u0e0a\u0e49\u0e32\u0e25\u0e07",
            "May humigit-kumulang %.1f GB na memory ang teleponong ito; %d ang inirerekomenda ng bersyong ito. Gumagana pa rin ang app, pero maaaring mas mabagal ang mga sagot.",
            "Simu hii ina takriban %.1f GB za kumbukumbu; toleo hili linapendekeza %d. Programu bado inafanya kazi, lakini majibu yanaweza kuwa ya polepole zaidi.",
            "\u0b87\u0ba8\u0bcd\u0ba4 \u0b83\u0baa\u0bcb\u0ba9\u0bbf\u0bb2\u0bcd \u0b9a\u0bc1\u0bae\u0bbe\u0bb0\u0bcd %.1f GB \u0ba8\u0bbf\u0ba9\u0bc8\u0bb5\u0b95\u0bae\u0bcd \u0b89\u0bb3\u0bcd\u0bb3\u0ba4\u0bc1; \u0b87\u0ba8\u0bcd\u0ba4 \u0bb5\u0bc6\u0bb0\u0bcd\u0bb7\u0ba9\u0bcd %d \u0baa\u0bb0\u0bbf\u0ba8\u0bcd\u0ba4\u0bc1\u0bb0\u0bc8\u0b95\u0bcd\u0b95\u0bbf\u0bb1\u0ba4\u0bc1. \u0b9a\u0bc6\u0baf\u0bb2\u0bbf \u0b85\u0baa\u0bcd\u0baa\u0b9f\u0bbf\u0baf\u0bc1\u0bae\u0bcd \u0b9a\u0bc6\u0baf\u0bb2\u0bcd\u0baa\u0b9f\u0bc1\u0bae\u0bcd, \u0b86\u0ba9\u0bbe\u0bb2\u0bcd \u0baa\u0ba4\u0bbf\u0bb2\u0bcd\u0b95\u0bb3\u0bcd \u0bae\u0bc6\u0ba4\u0bc1\u0bb5\u0bbe\u0b95 \u0b87\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bb2\u0bbe\u0bae\u0bcd.",
            "\u0c08 \u0c2b\u0c4b\u0c28\u0c4d\u200c\u0c32\u0c4b \u0c38\u0c41\u0c2e\u0c3e\u0c30\u0c41 %.1f GB \u0c2e\u0c46\u0c2e\u0c30\u0c40 \u0c09\u0c02\u0c26\u0c3f; \u0c08 \u0c35\u0c46\u0c30\u0c4d\u0c37\u0c28\u0c4d %d \u0c38\u0c3f\u0c2b\u0c3e\u0c30\u0c4d\u0c38\u0c41 \u0c1a\u0c47\u0c38\u0c4d\u0c24\u0c41\u0c02\u0c26\u0c3f. \u0c2f\u0c3e\u0c2a\u0c4d \u0c05\u0c2f\u0c3f\u0c28\u0c3e \u0c2a\u0c28\u0c3f\u0c1a\u0c47\u0c38\u0c4d\u0c24\u0c41\u0c02\u0c26\u0c3f, \u0c15\u0c3e\u0c28\u0c40 \u0c38\u0c2e\u0c3e\u0c27\u0c3e\u0c28\u0c3e\u0c32\u0c41 \u0c28\u0c46\u0c2e\u0c4d\u0c2e\u0c26\u0c3f\u0c17\u0c3e \u0c30\u0c3e\u0c35\u0c1a\u0c4d\u0c1a\u0c41.",
            "\u092f\u093e \u092b\u094b\u0928\u092e\u0927\u094d\u092f\u0947 \u0938\u0941\u092e\u093e\u0930\u0947 %.1f GB \u092e\u0947\u092e\u0930\u0940 \u0906\u0939\u0947; \u0939\u0947 \u0935\u094d\u0939\u0930\u094d\u091c\u0928 %d GB \u091a\u0940 \u0936\u093f\u092b\u093e\u0930\u0938 \u0915\u0930\u0924\u0947. \u0972\u092a \u0924\u0930\u0940\u0939\u0940 \u091a\u093e\u0932\u0924\u0947, \u092a\u0923 \u0909\u0924\u094d\u0924\u0930\u0947 \u0939\u0933\u0942 \u092f\u0947\u090a \u0936\u0915\u0924\u093e\u0924.",
            "Tento telefon m\u00e1 asi %.1f GB pam\u011bti; tato verze doporu\u010duje %d. Aplikace funguje i tak, ale odpov\u011bdi mohou b\u00fdt pomalej\u0161\u00ed.",
            "Acest telefon are aproximativ %.1f GB de memorie; aceast\u0103 versiune recomand\u0103 %d. Aplica\u021bia func\u021bioneaz\u0103 oricum, dar r\u0103spunsurile pot fi mai lente.",
            "Ennek a telefonnak kb. %.1f GB mem\u00f3ri\u00e1ja van; ez a verzi\u00f3 %d GB-ot aj\u00e1nl. Az app \u00edgy is m\u0171k\u00f6dik, de a v\u00e1laszok lassabbak lehetnek.",
            "Denne telefon har ca. %.1f GB hukommelse; denne version anbefaler %d. Appen virker alligevel, men svarene kan v\u00e6re langsommere.",
            "T\u00e4ss\u00e4 puhelimessa on noin %.1f GB muistia; t\u00e4m\u00e4 versio suosittelee %d. Sovellus toimii silti, mutta vastaukset voivat olla hitaampia.",
            "Tento telef\u00f3n m\u00e1 asi %.1f GB pam\u00e4te; t\u00e1to verzia odpor\u00fa\u010da %d. Aplik\u00e1cia funguje aj tak, ale odpovede m\u00f4\u017eu by\u0165 pomal\u0161ie.",
            "\u0422\u043e\u0437\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0438\u043c\u0430 \u043e\u043a\u043e\u043b\u043e %.1f GB \u043f\u0430\u043c\u0435\u0442; \u0442\u0430\u0437\u0438 \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0435\u043f\u043e\u0440\u044a\u0447\u0432\u0430 %d. \u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435\u0442\u043e \u0440\u0430\u0431\u043e\u0442\u0438 \u0438 \u0442\u0430\u043a\u0430, \u043d\u043e \u043e\u0442\u0433\u043e\u0432\u043e\u0440\u0438\u0442\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0430 \u043f\u043e-\u0431\u0430\u0432\u043d\u0438.",
            "Ovaj telefon ima oko %.1f GB memorije; ova verzija preporu\u010duje %d. Aplikacija svejedno radi, ali odgovori mogu biti sporiji.",
            "Ta telefon ima pribli\u017eno %.1f GB pomnilnika; ta razli\u010dica jih priporo\u010da %d. Aplikacija vseeno deluje, vendar so odgovori lahko po\u010dasnej\u0161i.",
            "\u0160is telefonas turi apie %.1f GB atminties; \u0161iai versijai rekomenduojama %d GB. Program\u0117l\u0117 vis tiek veikia, bet atsakymai gali b\u016bti l\u0117tesni.",
            "\u0160im t\u0101lrunim ir aptuveni %.1f GB atmi\u0146as; \u0161ai versijai ieteicams %d GB. Lietotne tom\u0113r darbojas, bet atbildes var b\u016bt l\u0113n\u0101kas.",
            "Selles telefonis on umbes %.1f GB m\u00e4lu; see versioon soovitab %d. Rakendus t\u00f6\u00f6tab ikkagi, kuid vastused v\u00f5ivad olla aeglasemad.",
            "T\u00e1 thart ar %.1f GB cuimhne ag an bhf\u00f3n seo; molann an leagan seo %d. Oibr\u00edonn an aip mar sin f\u00e9in, ach d'fh\u00e9adfadh na freagra\u00ed a bheith n\u00edos moille.",
            "Dan it-telefon g\u0127andu madwar %.1f GB ta' memorja; din il-ver\u017cjoni tirrakkomanda %d. L-app xorta ta\u0127dem, i\u017cda t-twe\u0121ibiet jistg\u0127u jkunu aktar bil-mod.")
    }
}
