package com.sellalin.brain.speed

/**
 * I conti sul budget di token della conversazione. Il tokenizer è approssimato,
 * quindi teniamo margini prudenziali.
 */
object ContextBudget {
    const val DEFAULT_MAX_TOKENS = 4096   // budget di token predefinito
    const val CHARS_PER_TOKEN = 2.2       // caratteri per token stimati
    const val RATIO = 0.85                // ricostruisci a questa % del budget totale

    /** Stima grossolana: caratteri/[CHARS_PER_TOKEN] più uno per ogni carattere non ASCII. */
    fun estimateTokens(text: String): Int =
        if (text.isEmpty()) 0 else (text.length / CHARS_PER_TOKEN).toInt() + text.count { it.code > 127 } + 1

    /** Ricostruisci quando token memorizzati + risposta attesa + blocco dati non entrano più in RATIO·max. */
    fun shouldRebuild(
        convTokens: Int,
        responseCap: Int,
        dataBlockTokens: Int,
        maxTokens: Int = DEFAULT_MAX_TOKENS,
    ): Boolean = convTokens + responseCap + dataBlockTokens > maxTokens * RATIO

    /** Caratteri ancora disponibili in RATIO·max dopo risposta attesa e blocco dati. */
    fun charThreshold(
        responseCap: Int,
        dataBlockTokens: Int,
        maxTokens: Int = DEFAULT_MAX_TOKENS,
    ): Int = ((maxTokens * RATIO - responseCap - dataBlockTokens) * CHARS_PER_TOKEN).toInt()
}
