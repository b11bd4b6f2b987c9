/*
 * Posts a system notification on a fixed channel, showing the full text when expanded, and gives
 * each call a new id from a shared counter so that later notifications do not replace earlier
 * ones.
 */
package com.sellalin.brain

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

import java.util.concurrent.atomic.AtomicInteger

/**
 * Emette notifiche di sistema sul canale `develop_brain_alert`.
 * Un titolo vuoto diventa "DEVELOP".
 */
object NotifyBridge {
    /**
     * The first id is 1001, and the atomic increment keeps ids distinct across threads.
     */
    private val seq = AtomicInteger(1000)

    fun show(ctx: Context, titolo: String, testo: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = Notification.Builder(ctx, "develop_brain_alert")
            .setContentTitle(if (titolo.isBlank()) "DEVELOP" else titolo)
            .setContentText(testo)
            .setStyle(Notification.BigTextStyle().bigText(testo))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setAutoCancel(true)
            .build()
        nm.notify(seq.incrementAndGet(), n)
    }
}
