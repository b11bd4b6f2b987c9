package unnamed

/** Una traduzione: lingua e testo. */
object Translations {
    fun pair(lang: String, text: String): Pair<String, String> = lang to text
}
