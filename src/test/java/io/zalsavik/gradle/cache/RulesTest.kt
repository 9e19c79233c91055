/*
 * Checks the retry loop, the splitting of an entry into write requests and the channel balancer,
 * all without a cache server. Building a gRPC channel does not connect, so the balancer test can
 * point its channels at unused localhost ports and only compare authorities.
 */
package io.zalsavik.gradle.cache

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.gradle.caching.BuildCacheKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * getHashCode is the text that resourceNameForKey joins after the instance name, so with an empty
 * instance name the requests name the entry by exactly this text.
 */
fun key(hash: String) =
    object : BuildCacheKey {
        override fun getHashCode() = hash

        override fun toByteArray() = hash.toByteArray()

        override fun getDisplayName() = hash
    }

class RulesTest {
    /**
     * Numbers the attempts from 1 and returns the attempt numbers that onFailure was called with,
     * so a test reads off which attempts failed.
     */
    private fun retry(retryCount: Int, timeoutMillis: Long = 5_000, attempt: suspend (Int) -> Unit): List<Int> {
        val failures = mutableListOf<Int>()
        var attempts = 0
        runBlocking {
            withRetryAndTimeout(retryCount, timeoutMillis, { attempt(++attempts) }, { _, count, _ -> failures += count })
        }
        return failures
    }

    @Test
    fun `retries until an attempt succeeds, then stops`() {
        // Attempts 1 and 2 throw and attempt 3 returns, so only 1 and 2 reach onFailure, and no
        // fourth attempt runs although retryCount 3 would allow one.
        assertEquals(listOf(1, 2), retry(3) { if (it < 3) throw IllegalStateException("attempt $it") })
    }

    @Test
    fun `gives up after retryCount + 1 attempts with the last error as the cause`() {
        // retryCount 2 gives three attempts, all failing, and the cause kept is the third
        // attempt's error, not the first.
        val e = assertThrows<RetriesExhaustedException> { retry(2) { throw IllegalStateException("attempt $it") } }
        assertEquals("attempt 3", e.cause?.message)
    }

    @Test
    fun `what onFailure throws ends the retries as it is`() {
        val thrown = IllegalArgumentException("not found")
        var attempts = 0
        val e =
            assertThrows<IllegalArgumentException> {
                runBlocking {
                    // onFailure throws on the first failure, so the loop ends after one attempt
                    // and the very same exception object escapes instead of
                    // RetriesExhaustedException.
                    withRetryAndTimeout(3, 5_000, { attempts++; throw IllegalStateException() }, { _, _, _ -> throw thrown })
                }
            }
        assertSame(thrown, e)
        assertEquals(1, attempts)
    }

    @Test
    fun `the attempts share one time budget`() {
        val start = System.currentTimeMillis()
        // Each attempt would wait 10 s, but withTimeout cuts the first at the 300 ms budget, and
        // the next attempt finds no time left and breaks. The call therefore ends far under 2 s
        // rather than after six 10 s waits.
        assertThrows<RetriesExhaustedException> { retry(5, timeoutMillis = 300) { delay(10_000) } }
        assertTrue(System.currentTimeMillis() - start < 2_000)
    }

    @Test
    fun `an entry is split into chunks with rising offsets, named on the first and finished on the last`() {
        val bytes = ByteArray(2500) { it.toByte() }
        // 2500 bytes in chunks of 1000 give offsets 0, 1000 and 2000, with the last chunk holding
        // 500 bytes. Only the first request carries the resource name.
        val requests = createBytestreamWriteRequests("", key("abc"), bytes, 1000)
        assertEquals(listOf(0L, 1000L, 2000L), requests.map { it.writeOffset })
        assertEquals(listOf("abc", "", ""), requests.map { it.resourceName })
        assertEquals(listOf(false, false, true), requests.map { it.finishWrite })
        // Joined in order, the chunks' data must give back every byte of the entry.
        assertEquals(bytes.toList(), requests.flatMap { it.data.toByteArray().toList() })

        // An empty entry still yields one request, because the offset range runs to max(0, 1) = 1.
        // That single request both names the resource and finishes the write.
        val empty = createBytestreamWriteRequests("", key("abc"), ByteArray(0), 1000).single()
        assertTrue(empty.finishWrite)
        assertEquals("abc", empty.resourceName)
    }

    @Test
    fun `the balancer spreads calls over its channels, bounds each, and close frees a place`() {
        val opened = mutableListOf<ManagedChannel>()
        val balancer =
            ClientBalancer(
                2,
                2,
                { ManagedChannelBuilder.forTarget("localhost:${opened.size + 1}").usePlaintext().build().also { opened += it } },
                { channel -> kv_storage.KVStorageClient.create(channel, com.google.api.kgax.grpc.ClientCallOptions()) },
                false,
            )
        // Two channels with two places each, so four clients fill every place. The start index
        // moves 0, 1, 2, 3, which puts them on channels 0, 1, 0, 1, two per channel.
        val clients = List(4) { balancer.getNext() }
        assertEquals(mapOf("localhost:1" to 2, "localhost:2" to 2), clients.groupingBy { it.channel.authority() }.eachCount())

        // A fifth getNext blocks on the total semaphore in another thread, so its future times out
        // until some place is freed.
        val fifth = CompletableFuture.supplyAsync { balancer.getNext() }
        assertThrows<TimeoutException> { fifth.get(200, TimeUnit.MILLISECONDS) }
        // Closing a client shuts its Lease down, which releases channel 1's place (clients[1] got
        // index 1). The fifth call then starts at floorMod(4, 2) = 0, finds channel 0 full and
        // takes channel 1. Meanwhile no real channel is shut down.
        clients[1].close()
        assertEquals(clients[1].channel.authority(), fifth.get(5, TimeUnit.SECONDS).channel.authority())
        assertFalse(opened.any { it.isShutdown })

        // close shuts down every real channel at once, even while leases are still out.
        balancer.close()
        assertTrue(opened.all { it.isShutdown })
    }
}
