package com.sellalin.brain.speed

import com.google.ai.edge.litertlm.Conversation

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * Serializza gli accessi alla [com.google.ai.edge.litertlm.Conversation] live e gestisce
 * l'interruzione delle richieste.
 *
 * Opera su due livelli: l'annullamento nell'engine ([com.google.ai.edge.litertlm.Conversation.cancelProcess])
 * e il ticket utente ([userSeq]+[latestTicket]), che fa scartare le richieste utente superate
 * da un messaggio più recente prima che entrino nella corsa.
 *
 * Origini:
 * - [Origin.USER] = richieste dell'utente, soggette al ticket;
 * - [Origin.BACKGROUND] = lavoro in background, senza ticket.
 * Se una corsa utente viene interrotta, [dirty] segnala che serve una riparazione.
 *
 * THREAD-SAFETY: le corse sono serializzate su un [ReentrantLock] FAIR; lo stato della corsa in volo
 * è volatile.
 */
@Suppress("ktlint:standard:property-naming", "ktlint:standard:property-wrapping")
class LiveSessionGate {

    /** Chi occupa la corsa: l'utente oppure il lavoro in background. */
    enum class Origin { USER, BACKGROUND }

    /** La richiesta è stata superata da un messaggio più nuovo: risposta da scartare. */
    class Superseded : RuntimeException("richiesta superata da un messaggio piu' recente")

    /** Se attivo, un nuovo messaggio utente annulla la corsa in volo. */
    private var INTERROMPI_SU_NUOVO_MSG = false

    /**
     * A fair lock lets waiting runs enter in arrival order, so an older request is not starved by
     * newer ones.
     */
    private val lock = ReentrantLock(true)
    /**
     * Only USER arrivals increment this. A run whose ticket no longer matches was overtaken by a
     * later message.
     */
    private val userSeq = AtomicLong(0)

    /** Conversazione della corsa in volo (null=nessuna). Volatile: cross-thread. */
    @Volatile private var inFlight: Conversation? = null
    /**
     * Guards against cancelling one run twice, so dirty and interrotte change at most once per
     * run.
     */
    @Volatile private var inFlightCancelled = false
    /** Origine della corsa in volo (null=libero). */
    @Volatile private var inFlightOrigin: Origin? = null

    /** Marcato quando una corsa utente viene interrotta, o tramite [markDirty]. */
    @Volatile var dirty = false
        private set
    @Volatile var interrotte = 0L   // contatore cumulativo corse interrotte
        private set

    /**
     * Registra l'arrivo di una richiesta. [Origin.USER]: incrementa il ticket utente e, se
     * [INTERROMPI_SU_NUOVO_MSG] è attivo, annulla la corsa in volo. [Origin.BACKGROUND]: niente
     * ticket nuovo, niente annullamento. Ritorna il ticket utente corrente.
     */
    fun arrive(origin: Origin): Long {
        // Background arrivals read the ticket without taking a new one, so they never supersede a
        // user request.
        if (origin != Origin.USER) return userSeq.get()
        val ours = userSeq.incrementAndGet()
        val running = inFlight
        if (INTERROMPI_SU_NUOVO_MSG && running != null && !inFlightCancelled) {
            inFlightCancelled = true
            // A failing cancel is ignored, and the run is still counted as interrupted.
            try {
                running.cancelProcess()
            } catch (e: Exception) {
            }
            // Only an interrupted user run marks dirty; an interrupted background run does not.
            if (inFlightOrigin == Origin.USER) dirty = true   // sessione utente interrotta a metà
            interrotte++
        }
        return ours
    }

    /** Il tasto Stop: annulla la corsa in volo, se c'è una conversazione tracciata. */
    fun cancelCurrent(): Boolean {
        // Returns false when no conversation is tracked, even if a run holds the lock but has not
        // called track yet.
        val running = inFlight ?: return false
        if (!inFlightCancelled) {
            inFlightCancelled = true
            try {
                running.cancelProcess()
            } catch (e: Exception) {
            }
            if (inFlightOrigin == Origin.USER) dirty = true
            interrotte++
        }
        return true
    }

    /** Se la corsa in volo è stata annullata. */
    fun cancelled(): Boolean = inFlightCancelled
    fun clearDirty() {
        dirty = false
    }

    fun latestTicket(): Long = userSeq.get()
    fun markDirty() {
        dirty = true
    }

    /**
     * Corsa serializzata: una richiesta utente con ticket superato lancia [Superseded] senza
     * eseguire, altrimenti esegue [block] con lo stato della corsa impostato dentro il lock.
     */
    fun <T> run(origin: Origin, ticket: Long, block: () -> T): T {
        lock.withLock {
            // The check happens inside the lock, so a request that waited while a newer user
            // message arrived is dropped without running.
            if (origin == Origin.USER && ticket != userSeq.get()) throw Superseded()
            // Clears any leftover conversation. The block must call track before it can be
            // cancelled.
            inFlight = null
            inFlightOrigin = origin
            inFlightCancelled = false
            try {
                return block()
            } finally {
                inFlight = null
                inFlightOrigin = null
                inFlightCancelled = false
            }
        }
    }

    /** Registra la conversazione della corsa in volo, così da poterla annullare. */
    fun track(c: Conversation?) {
        inFlight = c
    }
}
