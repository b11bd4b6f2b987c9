package com.sellalin.brain

/** Inoltra titolo e testo alla callback; un titolo vuoto diventa "DEVELOP". */
class PyObjectNotifier(private val fn: (String, String) -> Unit) {
    fun notify(titolo: String?, testo: String?) {
        val t = titolo?.takeUnless { it.isBlank() } ?: "DEVELOP"
        // Null text reaches the callback as an empty string.
        fn(t, testo ?: "")
    }
}
