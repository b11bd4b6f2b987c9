package unnamed

/** Tabelle di traduzione: lingua -> testo. */
object TranslationMaps {
    fun tableOf(vararg pairs: Pair<String, String>): Map<String, String> = mapOf(*pairs)
}
