/*
 * Exposes the KVStorage service's two calls as a kgax client. get sends one read request and
 * streams the blob back as responses, while put streams write requests up and yields one write
 * response. copy keeps the same channel and swaps only the call options, which is how prepare in
 * GrpcClient builds a client carrying extra headers.
 */
package kv_storage

import com.google.api.kgax.grpc.ClientCallOptions
import com.google.api.kgax.grpc.ClientStreamingCall
import com.google.api.kgax.grpc.GrpcClient
import com.google.api.kgax.grpc.ServerStreamingCall
import com.google.bytestream.ByteStreamProto
import io.grpc.ManagedChannel

/** Client of the KVStorage service, which keeps each build cache entry under a resource name. */
class KVStorageClient(channel: ManagedChannel, options: ClientCallOptions) :
    GrpcClient<KVStorageClient>(channel, options) {
    override fun copy(options: ClientCallOptions) = KVStorageClient(channel, options)

    fun get(request: ByteStreamProto.ReadRequest): ServerStreamingCall<ByteStreamProto.ReadResponse> =
        serverStreaming(KVStorageGrpc.getGetMethod(), request)

    fun put(): ClientStreamingCall<ByteStreamProto.WriteRequest, ByteStreamProto.WriteResponse> =
        clientStreaming(KVStorageGrpc.getPutMethod())

    companion object {
        fun create(channel: ManagedChannel, options: ClientCallOptions) = KVStorageClient(channel, options)
    }
}
