package com.sellalin.brain.speed

import java.util.regex.Pattern

/**
 * Costruisce il messaggio riepilogo + nuovo turno per ricostruire una
 * [com.google.ai.edge.litertlm.Conversation] con uno storico compatto,
 * senza ripassare i dati dei turni precedenti.
 */
object RecapBuilder {

    // Blocchi JSON ({...}) con al più un livello di annidamento.
    private val JSON_BLOCK = Regex("\\{[^{}]*(?:\\{[^{}]*}[^{}]*)*}")

    // Righe di dati live
    private val DATA_LINE = Regex("(?im)^\\s*\\[?(dati|sensori|stato dispositivi|dati aggiornati)[^\\n]*$")

    // Marcatori del riepilogo scritti da [build].
    private val RECAP_TAGS = Regex("(?im)\\[Riepilogo[^\\]\\n]*]|\\[fine riepilogo]|^\\s*Nuovo messaggio dell'utente:")

    /** Una coppia di turni (utente, assistente). */
    data class Turn(val user: String, val assistant: String)

    /**
     * @param turns le coppie di turni della storia
     * @param newMessage il messaggio attuale
     * @param maxTurns quanti scambi recenti riassumere
     * @return il riepilogo seguito dal nuovo messaggio, o solo il nuovo messaggio se non c'è storia
     */
    fun build(turns: List<Turn>, newMessage: String, maxTurns: Int = 3, maxAnswerChars: Int = 300, maxUserChars: Int = 300): String {
        // Only the last maxTurns pairs are summarized. With no turns, the new message passes
        // through unchanged.
        val recent = turns.takeLast(maxTurns)
        if (recent.isEmpty()) return newMessage
        return buildString {
            // Intestazione che non invita a rispondere alle domande passate.
            appendLine("[Riepilogo della conversazione precedente — non è una domanda, serve solo come memoria]")
            recent.forEach { t ->
                append("Utente: ").append(cut(stripDataBlocks(t.user), maxUserChars)).append('\n')
                // Data is stripped before cutting, so the character limits apply only to the text
                // that remains.
                append("Assistente: ").append(cut(stripDataBlocks(t.assistant), maxAnswerChars)).append('\n')
            }
            appendLine("[fine riepilogo]")
            // The blank line separates the recap from the new message.
            appendLine()
            appendLine("Nuovo messaggio dell'utente:")
            append(newMessage)
        }
    }

    /** Taglia all'ultimo spazio entro [max], toglie la punteggiatura finale e aggiunge l'ellissi. */
    private fun cut(s: String, max: Int): String {
        // Text of exactly max characters is returned whole, with no ellipsis.
        if (s.length <= max) return s
        // Example: max 10 turns "uno due tre quattro" into "uno due…". Text with no space in the
        // first max characters keeps all of them.
        return s.take(max).substringBeforeLast(' ')
            .trimEnd(',', ';', ':') + "…"
    }

    /**
     * Toglie dal testo i blocchi JSON, le righe di dati live e i tag di riepilogo,
     * riducendo le righe vuote in eccesso, così nello storico resta solo il testo.
     */
    fun stripDataBlocks(text: String): String {
        // JSON blocks go first, so data-line and tag matching run on text without them.
        val withoutJson = JSON_BLOCK.replace(text, "")
        val withoutData = DATA_LINE.replace(withoutJson, "")
        val withoutTags = RECAP_TAGS.replace(withoutData, "")
        // Removals leave gaps, so three or more newlines collapse to a single blank line.
        val cleaned = Pattern.compile("\n{3,}").matcher(withoutTags).replaceAll("\n\n")
        return cleaned.trim()
    }
}
