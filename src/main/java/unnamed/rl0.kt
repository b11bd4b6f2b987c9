package unnamed

import java.util.regex.Pattern

/**
 * Espressione regolare compilata una volta. Senza pattern riconosce i marcatori
 * del riepilogo scritti da RecapBuilder.build.
 */
class rl0(pattern: String = RECAP_TAGS) {
    private val p: Pattern = Pattern.compile(pattern)

    /** Sostituisce ogni corrispondenza in [text] con [replacement]. */
    fun a(text: String, replacement: String): String = p.matcher(text).replaceAll(replacement)

    companion object {
        private const val RECAP_TAGS =
            "(?im)\\[Riepilogo[^\\]\\n]*]|\\[fine riepilogo]|^\\s*Nuovo messaggio dell'utente:"
    }
}
