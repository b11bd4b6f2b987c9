package com.sellalin.brain.speed

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.ThinkingConfig

/**
 * Proof minimale dell'API litertlm: serve per
 * (1) costruire l'engine col backend CPU e una cachedir, (2) creare una
 * conversazione col persona come system-message e uno storico breve,
 * (3) annullare l'inferenza in corso, (4) leggere il conteggio token di una sessione.
 */
object LitertApiProof {

    /** EngineConfig con backend CPU: modello, num thread, cachedir. */
    fun engineConfig(modelPath: String, cacheDir: String, threads: Int): EngineConfig =
        EngineConfig(
            modelPath = modelPath,
            backend = Backend.CPU(numOfThreads = threads),
            cacheDir = cacheDir,
        )

    /** Conversazione live col persona come system-message e gli ultimi 4 turni come storico. */
    fun liveConversation(
        engine: Engine,
        system: String,
        history: List<RecapBuilder.Turn>,
        maxOut: Int,
    ): Conversation {
        val initialMessages = buildList {
            // Only the last 4 turns are replayed, and each answer is cut to 600 characters, which
            // bounds the initial context.
            history.takeLast(4).forEach { turn ->
                // Lo storico non deve includere dati live del passato (vedi [RecapBuilder.stripDataBlocks]).
                add(Message.user(RecapBuilder.stripDataBlocks(turn.user)))
                add(Message.model(turn.assistant.take(600)))
            }
        }
        // The persona goes in as the system instruction. Past turns go in as prior user/model
        // messages, not inside the system text.
        return engine.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(system),
                initialMessages = initialMessages,
                throwExceptionOnNearLimit = true,
                maxOutputTokens = maxOut,
                // Thinking disattivato.
                thinkingConfig = ThinkingConfig(false, 0),
            ),
        )
    }

    /** Annulla l'inferenza in corso. */
    fun cancel(c: Conversation) {
        // LiveSessionGate calls cancelProcess from a thread other than the one that holds its lock
        // and runs the inference.
        c.cancelProcess()
    }

    /** Conteggio token della sessione. */
    fun tokensInSession(c: Conversation): Int = c.getTokenCount()
}
