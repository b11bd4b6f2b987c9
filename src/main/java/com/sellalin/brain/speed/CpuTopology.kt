package com.sellalin.brain.speed

import java.io.File

/**
 * Rileva la topologia dei core big vs LITTLE dalla frequenza max e dal "CPU part" di
 * /proc/cpuinfo, per sapere quanti thread riservare ai big. Se sysfs e /proc non sono
 * leggibili si ripiega sul numero di processori disponibili.
 */
object CpuTopology {
    const val MAX_THREADS = 4
    const val MIN_THREADS = 2

    /** Risultato diagnostico di [decide]. */
    data class Info(
        val maxFreqKhz: List<Long>,
        val parts: List<String>,
        val bigCores: Int,
        val threads: Int,
        val source: String,          // "parts" | "freq" | "fallback"
    )

    // "CPU part" dei core LITTLE.
    private val LITTLE_PARTS = setOf("0xd03", "0xd05", "0xd46", "0xd80", "0xd04", "0xd02")

    /**
     * Pura e testabile: decide i thread dati max-freq/parts/processori disponibili. Euristica:
     * i "CPU part" sono il segnale più pulito (core fuori da [LITTLE_PARTS]); in assenza, freq ≥80%
     * del max; con più di [MAX_THREADS] candidati affina col gap <5% tra tier.
     * I thread restano entro i processori disponibili, al più [MAX_THREADS].
     */
    fun decide(freqs: List<Long>, parts: List<String>, available: Int): Info {
        /**
         * The thread ceiling is the available processor count clamped to 1..MAX_THREADS. One core
         * gives 1, and eight cores give 4.
         */
        val maxThreads = available.coerceIn(1, MAX_THREADS)
        /**
         * Parts are used only when one entry was read per processor. Otherwise counts of big cores
         * would not match the cores seen.
         */
        if (parts.size >= 2 && parts.size == available) {
            val big = parts.count { it !in LITTLE_PARTS }
            if (big >= 2) {
                // This branch is reached only with available ≥ 2, so maxThreads ≥ MIN_THREADS and
                // the range is valid.
                return Info(freqs, parts, big, big.coerceIn(MIN_THREADS, maxThreads), "parts")
            }
        }
        if (freqs.size >= 2) {
            val maxKhz = freqs.max()
            // Example: maxima of 2400000, 2000000 and 1800000 kHz give a threshold of 1920000, so
            // two cores count as big.
            var big = freqs.count { it >= maxKhz * 0.80 }
            if (big > MAX_THREADS) {
                // Raffina col gap <5% tra tier di frequenza.
                val distinct = freqs.distinct().sortedDescending()
                var refined = freqs.count { it == distinct[0] }
                // Tiers are joined from the fastest while each gap is under 5% of the previous
                // tier. For 2400000 then 2300000, the gap of 100000 is under 120000, so they join.
                for (i in 1 until distinct.size) {
                    if ((distinct[i - 1] - distinct[i]) < distinct[i - 1] * 0.05) {
                        refined += freqs.count { it == distinct[i] }
                    } else break
                }
                if (refined >= 2) big = refined
            } else if (big < MIN_THREADS) {
                // Pochi candidati: include il secondo tier se è almeno al 60% del max.
                val distinct = freqs.distinct().sortedDescending()
                // If no second tier reaches 60% of the max, the count falls back to MIN_THREADS.
                big = if (distinct.size >= 2 && distinct[1] >= maxKhz * 0.60) freqs.count { it >= distinct[1] } else MIN_THREADS
            }
            // With one processor maxThreads is 1, below MIN_THREADS, so the ceiling is applied last.
            return Info(freqs, parts, big, big.coerceAtLeast(MIN_THREADS).coerceAtMost(maxThreads), "freq")
        }
        /**
         * The result equals maxThreads here, because available capped at MIN_THREADS never exceeds
         * it.
         */
        return Info(freqs, parts, 0, maxThreads.coerceAtLeast(available.coerceAtMost(MIN_THREADS)), "fallback")
    }

    fun detect(): Info = decide(readMaxFreqs(), readParts(), Runtime.getRuntime().availableProcessors())

    fun readMaxFreqs(): List<Long> = try {
        // Sorted numerically so cpu10 follows cpu9. Cores without a readable max frequency are
        // dropped, so the list can be shorter than the core count.
        File("/sys/devices/system/cpu").listFiles { file -> file.name.matches(Regex("cpu\\d+")) }.orEmpty()
            .sortedBy { it.name.removePrefix("cpu").toInt() }
            .mapNotNull { file -> File(file, "cpufreq/cpuinfo_max_freq").takeIf { it.canRead() } }
            .mapNotNull { it.readText().trim().toLongOrNull() }
    } catch (e: Exception) { emptyList() }

    fun readParts(): List<String> = try {
        File("/proc/cpuinfo").readLines()
            .filter { it.startsWith("CPU part") }
            .map { it.substringAfter(":", it).trim().lowercase() }
    } catch (e: Exception) { emptyList() }
}
