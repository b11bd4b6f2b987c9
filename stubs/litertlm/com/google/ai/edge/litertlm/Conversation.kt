// Stand-in for LiteRT-LM's conversation API (no registry serves the real engine): the reply is
// the words of the last message sent, in order, capped at the output token limit, delivered one
// word at a time on the engine's worker thread.
package com.google.ai.edge.litertlm

import java.util.concurrent.Executors

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Float, val seed: Int = 0)

class ThinkingConfig(val enabled: Boolean, val budget: Int)

class ConversationConfig(
    val samplerConfig: SamplerConfig? = null,
    val maxOutputTokens: Int? = null,
    val thinkingConfig: ThinkingConfig? = null,
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val throwExceptionOnNearLimit: Boolean = false,
)

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(t: Throwable)
}

class Conversation(private val config: ConversationConfig) : AutoCloseable {
    private val held = ArrayList<String>()
    @Volatile private var cancelled = false
    @Volatile private var closed = false

    init {
        config.systemInstruction?.let { held.add(it.text()) }
        config.initialMessages.forEach { held.add(it.contents.text()) }
    }

    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun reply(contents: Contents, maxTokens: Int?): List<String> {
        check(!closed) { "conversation closed" }
        val limit = listOfNotNull(maxTokens, config.maxOutputTokens).minOrNull() ?: Int.MAX_VALUE
        val text = contents.text()
        synchronized(held) { held.add(text) }
        return words(text).take(limit)
    }

    fun sendMessage(text: String, maxTokens: Int? = null): Message {
        val out = reply(Contents.of(text), maxTokens).joinToString(" ")
        synchronized(held) { held.add(out) }
        return Message.model(out)
    }

    fun sendMessageAsync(
        contents: Contents,
        callback: MessageCallback,
        extraContext: Map<String, Any> = emptyMap(),
        tools: Any? = null,
        toolChoice: Any? = null,
        images: Any? = null,
        maxTokens: Int? = null,
        stopTokens: Any? = null,
        options: Any? = null,
    ) {
        cancelled = false
        val parole = reply(contents, maxTokens)
        WORKER.execute {
            val detto = ArrayList<String>()
            try {
                for ((i, w) in parole.withIndex()) {
                    if (cancelled || closed) break
                    Thread.sleep(WORD_DELAY_MS)
                    detto.add(w)
                    callback.onMessage(Message.model(if (i == 0) w else " $w"))
                }
                synchronized(held) { held.add(detto.joinToString(" ")) }
                callback.onDone()
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    /** Words held by the conversation: system text, earlier messages and replies. */
    fun getTokenCount(): Int = synchronized(held) { held.sumOf { words(it).size } }

    fun cancelProcess() {
        cancelled = true
    }

    override fun close() {
        closed = true
    }

    private companion object {
        const val WORD_DELAY_MS = 40L

        /** One long-lived worker, as an engine has: replies leave from a thread that stays alive. */
        val WORKER = Executors.newSingleThreadExecutor { r -> Thread(r, "litertlm-worker").apply { isDaemon = true } }
    }
}
