package com.sellalin.brain

/** Inoltra percorso e tipo MIME alla callback, ignorando percorsi vuoti. */
class PyObjectMediaSink(private val fn: (String, String) -> Unit) {
    fun add(path: String?, mime: String?) {
        // Null or blank paths skip the callback; a null MIME becomes empty.
        if (path != null && !path.isBlank()) fn(path, mime ?: "")
    }
}
