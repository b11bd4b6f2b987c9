/*
 * Checks three helpers through their public results: RecapBuilder.stripDataBlocks on a recap built
 * from one turn, CpuTopology.decide on part lists, frequency lists and core counts, and
 * LiveSessionGate's tickets and cancellation. The last test sends a message on a tracked
 * Conversation, cancels it from inside the streaming callback, then checks the gate's counters
 * once run returns.
 */
package com.sellalin.brain.speed

import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SpeedTest {

    @Test fun stripDataBlocksTogliePayloadDatiEMarcatoriDelRiepilogo() {
        val recap = RecapBuilder.build(
            listOf(RecapBuilder.Turn("che tempo fa? {\"meteo\":{\"t\":21}}", "Sole.\ndati aggiornati: 21 gradi")),
            "e domani?")
        val pulito = RecapBuilder.stripDataBlocks(recap)
        // The recap's bracket markers, the new-message label, the JSON payload and the data line
        // ("21 gradi") must all be gone.
        for (via in listOf("[Riepilogo", "[fine riepilogo]", "Nuovo messaggio dell'utente:", "{", "21 gradi"))
            assertFalse("$via in $pulito", pulito.contains(via))
        // The user's own question text survives once its JSON is cut.
        assertTrue(pulito.contains("Utente: che tempo fa?"))
        assertTrue(pulito.endsWith("e domani?"))
        // Removed lines must not leave runs of blank lines behind.
        assertFalse(pulito.contains("\n\n\n"))
    }

    @Test fun cpuTopologyPartsFreqEFallback() {
        val little = List(4) { "0xd05" }
        // With no frequencies, the two part lists decide: four cores of the second part give 4 big
        // cores and 4 threads.
        val parti = CpuTopology.decide(emptyList(), little + List(4) { "0xd41" }, 8)
        assertEquals(listOf(4, 4), listOf(parti.bigCores, parti.threads)); assertEquals("parts", parti.source)
        // One big core alone is no signal: frequencies decide.
        val freq = CpuTopology.decide(List(6) { 1_800_000L } + listOf(2_400_000L, 2_000_000L), little + List(3) { "0xd05" } + "0xd41", 8)
        // The frequencies pick the two fastest cores, at 2.4 and 2.0 GHz, out of six at 1.8.
        assertEquals("freq", freq.source); assertEquals(2, freq.bigCores); assertEquals(2, freq.threads)
        // More than MAX_THREADS candidates: tiers closer than 5% join.
        val tier = CpuTopology.decide(List(3) { 2_400_000L } + List(3) { 2_300_000L } + List(2) { 2_000_000L }, emptyList(), 8)
        // 2.3 is about 4% below 2.4, so both tiers give 6 big cores, while 2.0 (about 17% below)
        // stays out; threads stay at 4.
        assertEquals(6, tier.bigCores); assertEquals(4, tier.threads)
        // One fast core: the second tier joins only at 60% of the max.
        assertEquals(2, CpuTopology.decide(listOf(2_400_000L) + List(7) { 1_000_000L }, emptyList(), 8).bigCores)
        // 1.5/2.4 is 62.5%, so all seven slower cores join, giving 8.
        assertEquals(8, CpuTopology.decide(listOf(2_400_000L) + List(7) { 1_500_000L }, emptyList(), 8).bigCores)
        val vuoto = CpuTopology.decide(emptyList(), emptyList(), 8)
        // With no data at all on 8 cores, the fallback gives 4 threads.
        assertEquals("fallback", vuoto.source); assertEquals(4, vuoto.threads)
        assertEquals(1, CpuTopology.decide(emptyList(), emptyList(), 1).threads)
        // A single core caps threads at 1, even when frequencies are known.
        assertEquals(1, CpuTopology.decide(listOf(2_400_000L, 2_000_000L), emptyList(), 1).threads)
    }

    @Test fun richiestaUtenteSuperataNonGira() {
        val gate = LiveSessionGate()
        val vecchio = gate.arrive(LiveSessionGate.Origin.USER)
        // The second arrival supersedes the first ticket, so running with the old one throws
        // Superseded before the block starts.
        gate.arrive(LiveSessionGate.Origin.USER)
        try {
            gate.run(LiveSessionGate.Origin.USER, vecchio) { fail("il blocco non deve girare") }
            fail("Superseded atteso")
        } catch (_: LiveSessionGate.Superseded) {
        }
        // Background work takes no ticket and is never superseded.
        assertEquals("ok", gate.run(LiveSessionGate.Origin.BACKGROUND, vecchio) { "ok" })
    }

    @Test fun cancelCurrentFermaLaConversazioneTracciataELaConta() {
        val gate = LiveSessionGate()
        // Nothing is tracked yet, so there is nothing to cancel.
        assertFalse(gate.cancelCurrent())
        val parole = AtomicInteger()
        val fine = CountDownLatch(1)
        gate.run(LiveSessionGate.Origin.USER, gate.arrive(LiveSessionGate.Origin.USER)) {
            val conv = Conversation(ConversationConfig())
            gate.track(conv)
            conv.sendMessageAsync(Contents.of((1..100).joinToString(" ") { "p$it" }), object : MessageCallback {
                override fun onMessage(message: Message) {
                    // Cancels after the second streamed piece of the 100-word message.
                    if (parole.incrementAndGet() == 2) assertTrue(gate.cancelCurrent())
                }
                override fun onDone() = fine.countDown()
                override fun onError(t: Throwable) = fine.countDown()
            })
            // onDone and onError both release the latch, so the wait ends however the stream
            // stops.
            assertTrue(fine.await(10, TimeUnit.SECONDS))
            assertTrue(gate.cancelled())
            // cancelCurrent still returns true after the cancel, while the run is active.
            assertTrue(gate.cancelCurrent())
        }
        assertTrue(parole.get() < 100)
        // Two cancelCurrent calls on one conversation count as one interruption.
        assertEquals(1L, gate.interrotte)
        assertTrue(gate.dirty)
        // The cancelled flag holds only while the run is active.
        assertFalse(gate.cancelled())
    }
}
