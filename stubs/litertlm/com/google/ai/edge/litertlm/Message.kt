// Stand-in for LiteRT-LM's message types (no registry serves the real engine).
package com.google.ai.edge.litertlm

sealed class Content {
    class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    fun text(): String = contents.filterIsInstance<Content.Text>().joinToString(" ") { it.text }

    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>) = Contents(contents)
    }
}

class Message private constructor(val role: String, val contents: Contents) {
    companion object {
        fun user(text: String) = Message("user", Contents.of(text))
        fun model(text: String) = Message("model", Contents.of(text))
    }
}
