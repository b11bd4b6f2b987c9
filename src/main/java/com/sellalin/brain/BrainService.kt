/*
 * Runs a foreground service whose start command creates both notification channels, posts its
 * ongoing notification, publishes a notifier and a media sink that forward to NotifyBridge and
 * MediaBridge, and then starts the local servers. The companion holds state for the whole process,
 * read across threads through @Volatile: webBridge is shared with MainActivity, and pagina keeps a
 * single page server even when onStartCommand runs again. If a server fails to start, the error is
 * logged and not thrown, so the service and its notification stay up.
 */
package com.sellalin.brain

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import fi.iki.elonen.NanoHTTPD

/**
 * Servizio in primo piano che avvia i server del Cervello: il server OpenAI locale
 * (LlmEngine, porta 8090) e il server della pagina su 127.0.0.1:8098.
 */
class BrainService : Service() {

    companion object {
        const val CANALE_ALERT = "develop_brain_alert"
        const val CANALE_SERVIZIO = "develop_brain_servizio"
        private const val ID_NOTIFICA = 1

        /** Overlay della pagina web, condiviso con MainActivity. */
        @Volatile var webBridge: WebBridge? = null
        /** Notifiche e media per il cervello che li chiama. */
        @Volatile var notifier: PyObjectNotifier? = null
        @Volatile var mediaSink: PyObjectMediaSink? = null
        @Volatile private var pagina: PaginaServer? = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CANALE_ALERT, "DEVELOP", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel(CANALE_SERVIZIO, Loc.f("Servizio DEVELOP"), NotificationManager.IMPORTANCE_LOW))
        startForeground(ID_NOTIFICA, Notification.Builder(this, CANALE_SERVIZIO)
            .setContentTitle(Loc.f("Servizio DEVELOP"))
            .setContentText(Loc.f("L'intelligenza gira sul tuo telefono, in locale."))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build())
        val ctx = applicationContext
        // The lambdas capture applicationContext rather than this service, because they are stored
        // in the companion and can be called after this instance is gone.
        notifier = PyObjectNotifier { t, x -> NotifyBridge.show(ctx, t, x) }
        mediaSink = PyObjectMediaSink { p, m -> MediaBridge.add(ctx, p, m) }
        avviaServer()
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again, and avviaServer must not start anything twice.
        return START_STICKY
    }

    /** Un secondo avvio non riavvia nulla: LlmEngine tiene un solo server per processo. */
    @Synchronized
    private fun avviaServer() {
        try {
            LlmEngine.startAndGetBaseUrl(applicationContext, AuthCookie.token(this))
            // The null check, together with @Synchronized on avviaServer, keeps one page server on
            // 8098 per process; the false argument starts NanoHTTPD on a non-daemon thread.
            if (pagina == null) pagina = PaginaServer().also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
        } catch (e: Exception) {
            Log.e("BrainService", "server non avviati: ${e.message}")
        }
    }

    /** Server della pagina: /health, /setup-check, altrimenti 404. */
    private inner class PaginaServer : NanoHTTPD("127.0.0.1", 8098) {
        override fun serve(session: IHTTPSession): Response {
            // Any method other than GET turns into an empty path, which falls through to 404, so a
            // POST to /health gets not found.
            val uri = if (session.method == Method.GET) session.uri else ""
            return when (uri) {
                "/health" -> newFixedLengthResponse(Response.Status.OK, "text/plain", "ok")
                "/setup-check" -> try {
                    // The asset is read anew on each request; if it can't be opened, the reply is
                    // a 500 carrying the exception message.
                    val html = assets.open("webui/setup-check.html").use { it.readBytes().toString(Charsets.UTF_8) }
                    newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
                } catch (e: Exception) {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message ?: "errore")
                }
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
            }
        }
    }
}
