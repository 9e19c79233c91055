package io.zalsavik.gradle.cache

import io.grpc.CallOptions
import io.grpc.ManagedChannel
import io.grpc.MethodDescriptor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Spreads calls over numChannels channels, with at most maxConcurrencyPerChannel calls in flight on
 * each. A client from getNext() serves one call; closing it frees its place and leaves the shared
 * channel open.
 */
class ClientBalancer<T : AutoCloseable>(
    numChannels: Int,
    maxConcurrencyPerChannel: Int,
    channelFactory: () -> ManagedChannel,
    private val clientFactory: (ManagedChannel) -> T,
    private val debug: Boolean,
) : AutoCloseable {
    private val channels = List(numChannels) { channelFactory() }
    private val permits = List(numChannels) { Semaphore(maxConcurrencyPerChannel) }
    private val total = Semaphore(numChannels * maxConcurrencyPerChannel)
    private val next = AtomicInteger()

    /** Waits until some channel has room, then takes the first with room, starting from the next in turn. */
    fun getNext(): T {
        total.acquire()
        val first = next.getAndIncrement()
        val index = channels.indices.map { Math.floorMod(first + it, channels.size) }.first { permits[it].tryAcquire() }
        if (debug) {
            println("ClientBalancer: call on channel $index")
        }
        return clientFactory(
            Lease(channels[index]) {
                permits[index].release()
                total.release()
            },
        )
    }

    override fun close() {
        channels.forEach { it.shutdownNow() }
    }

    /** One call's view of a shared channel: shutting it down frees its place instead. */
    private class Lease(private val channel: ManagedChannel, private val release: () -> Unit) : ManagedChannel() {
        private val released = AtomicBoolean()

        override fun shutdown() = apply { if (released.compareAndSet(false, true)) release() }

        override fun shutdownNow() = shutdown()

        override fun isShutdown() = released.get()

        override fun isTerminated() = released.get()

        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true

        override fun <Req, Resp> newCall(method: MethodDescriptor<Req, Resp>, options: CallOptions) =
            channel.newCall(method, options)

        override fun authority(): String = channel.authority()
    }
}
