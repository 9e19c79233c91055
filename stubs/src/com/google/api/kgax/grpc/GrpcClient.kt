// Stand-in for the kgax gRPC client layer: call options with their credentials and headers,
// streaming calls as coroutine channels, and response headers handed to a handler. It hands on to
// grpc-java and kotlinx coroutines.
package com.google.api.kgax.grpc

import io.grpc.CallCredentials
import io.grpc.CallOptions
import io.grpc.ClientCall
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

class ResponseMetadata(private val headers: Metadata) {
    fun get(key: String): String? = headers.get(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER))
}

data class ClientCallOptions(
    val credentials: CallCredentials? = null,
    val requestMetadata: Map<String, List<String>> = emptyMap(),
    val responseMetadataHandler: ((ResponseMetadata) -> Unit)? = null,
) {
    class Builder(private var options: ClientCallOptions) {
        fun withMetadata(key: String, values: List<String>) {
            options = options.copy(requestMetadata = options.requestMetadata + (key to values))
        }

        fun onResponseMetadata(handler: (ResponseMetadata) -> Unit) {
            options = options.copy(responseMetadataHandler = handler)
        }

        fun build() = options
    }
}

class ClientStreamingCall<Req, Resp>(val requests: SendChannel<Req>, val response: Deferred<Resp>)

class ServerStreamingCall<Resp>(val responses: ReceiveChannel<Resp>)

/** A client on [channel]; closing it shuts the channel down. */
abstract class GrpcClient<T>(val channel: ManagedChannel, val options: ClientCallOptions) : AutoCloseable {
    protected abstract fun copy(options: ClientCallOptions): T

    /** A client whose calls also carry the headers and the response handler set in [init]. */
    fun prepare(init: ClientCallOptions.Builder.() -> Unit): T = copy(ClientCallOptions.Builder(options).apply(init).build())

    override fun close() {
        channel.shutdown()
    }

    /** Starts a call whose responses arrive on the returned channel, which closes with the call. */
    private fun <Req, Resp> start(method: MethodDescriptor<Req, Resp>): Pair<ClientCall<Req, Resp>, Channel<Resp>> {
        val call = channel.newCall(method, CallOptions.DEFAULT.withCallCredentials(options.credentials))
        val responses = Channel<Resp>(Channel.UNLIMITED)
        val headers = Metadata()
        options.requestMetadata.forEach { (key, values) ->
            values.forEach { headers.put(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), it) }
        }
        call.start(
            object : ClientCall.Listener<Resp>() {
                override fun onHeaders(headers: Metadata) {
                    options.responseMetadataHandler?.invoke(ResponseMetadata(headers))
                }

                override fun onMessage(message: Resp) {
                    responses.trySend(message)
                    call.request(1)
                }

                override fun onClose(status: Status, trailers: Metadata) {
                    responses.close(if (status.isOk) null else status.asException(trailers))
                }
            },
            headers,
        )
        call.request(1)
        return call to responses
    }

    protected fun <Req, Resp> serverStreaming(method: MethodDescriptor<Req, Resp>, request: Req): ServerStreamingCall<Resp> {
        val (call, responses) = start(method)
        call.sendMessage(request)
        call.halfClose()
        return ServerStreamingCall(responses)
    }

    protected suspend fun <Req, Resp> unary(method: MethodDescriptor<Req, Resp>, request: Req): Resp =
        serverStreaming(method, request).responses.receive()

    /** The requests are sent in order; the call ends when the requests are closed. */
    protected fun <Req, Resp> clientStreaming(method: MethodDescriptor<Req, Resp>): ClientStreamingCall<Req, Resp> {
        val (call, responses) = start(method)
        val requests = Channel<Req>(Channel.UNLIMITED)
        val response =
            CoroutineScope(Dispatchers.IO).async {
                launch {
                    for (request in requests) call.sendMessage(request)
                    call.halfClose()
                }
                responses.receive()
            }
        response.invokeOnCompletion { if (it != null) call.cancel(it.message, it) }
        return ClientStreamingCall(requests, response)
    }
}
