// Stand-in for the LiteRT-LM on-device engine, which no registry here serves: it loads no model
// and runs no network. It checks the model file, refuses the GPU (this machine has none) and
// answers through Conversation with text computed from the message it is sent.
package com.google.ai.edge.litertlm

import java.io.File

/** Where the engine runs. */
sealed class Backend {
    class CPU(val numOfThreads: Int? = null, val options: Any? = null) : Backend()
    class GPU : Backend()
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    @Volatile private var initialized = false

    /** Fails when the model file can't be read, or when a backend asks for the GPU. */
    fun initialize() {
        val model = File(engineConfig.modelPath)
        if (!model.isFile || !model.canRead()) throw IllegalStateException("model not readable: ${model.path}")
        if (engineConfig.backend is Backend.GPU || engineConfig.visionBackend is Backend.GPU) {
            throw IllegalStateException("no GPU on this device")
        }
        initialized = true
    }

    fun createConversation(config: ConversationConfig = ConversationConfig()): Conversation {
        check(initialized) { "engine not initialized" }
        return Conversation(config)
    }

    override fun close() {
        initialized = false
    }
}
