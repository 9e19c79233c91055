// Stand-in for the remote cache server that the plugin talks to: a gRPC server on localhost that
// answers Capabilities/GetCapabilities and keeps blobs for KVStorage/Put and KVStorage/Get as files
// in a folder. Every call needs "authorization: Bearer TOKEN"; one line is printed per call.
// Start: java -cp target/zalsavik-gradle-cache-1.0.0-SNAPSHOT-all.jar stubserver.CacheServerKt
//   --port 6666 --dir DIR --token TOKEN [--read-only] [--tls-cert FILE --tls-key FILE]
package stubserver

import build.bazel.remote.execution.v2.ActionCacheUpdateCapabilities
import build.bazel.remote.execution.v2.CacheCapabilities
import build.bazel.remote.execution.v2.CapabilitiesGrpc
import build.bazel.remote.execution.v2.DigestFunction
import build.bazel.remote.execution.v2.GetCapabilitiesRequest
import build.bazel.remote.execution.v2.RequestMetadata
import build.bazel.remote.execution.v2.ServerCapabilities
import build.bazel.remote.execution.v2.SymlinkAbsolutePathStrategy
import com.google.bytestream.ByteStreamProto.ReadRequest
import com.google.bytestream.ByteStreamProto.ReadResponse
import com.google.bytestream.ByteStreamProto.WriteRequest
import com.google.bytestream.ByteStreamProto.WriteResponse
import com.google.protobuf.ByteString
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.zalsavik.gradle.cache.sha256String
import java.io.File
import java.net.InetSocketAddress
import kv_storage.KVStorageGrpc

private const val SHA256_HEADER = "x-flare-blob-validation-sha256"

private fun key(name: String) = Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER)

/** What a call's handler gets: the call, its request headers, and a function that logs its line. */
private class Call<Req, Resp>(
    val call: ServerCall<Req, Resp>,
    val headers: Metadata,
    val log: (resource: String, bytes: Int) -> Unit,
) {
    /** Logs the call's line, then closes the call, so that the line is there once the client has its answer. */
    fun finish(status: Status, resource: String, bytes: Int) {
        log(resource, bytes)
        call.close(status, Metadata())
    }
}

fun startServer(
    port: Int,
    dir: File,
    token: String,
    readOnly: Boolean = false,
    tlsCert: File? = null,
    tlsKey: File? = null,
    log: (String) -> Unit = ::println,
): Server {
    // Answers UNAUTHENTICATED without the bearer token; else hands the call on to onCall.
    fun <Req, Resp> ServerServiceDefinition.Builder.method(
        method: MethodDescriptor<Req, Resp>,
        onCall: (Call<Req, Resp>) -> ServerCall.Listener<Req>,
    ) = addMethod(method) { call, headers ->
        if (headers.get(key("authorization")) != "Bearer $token") {
            call.close(Status.UNAUTHENTICATED.withDescription("bearer token missing or wrong"), Metadata())
            return@addMethod object : ServerCall.Listener<Req>() {}
        }
        call.request(Int.MAX_VALUE)
        onCall(
            Call(call, headers) { resource, bytes ->
                val shown = headers.keys().filter { it == "x-org-id" || it == "x-app-id" || it.startsWith("x-flare-") }
                val invocation =
                    headers.get(Metadata.Key.of("build.bazel.remote.execution.v2.requestmetadata-bin", Metadata.BINARY_BYTE_MARSHALLER))
                        ?.let { RequestMetadata.parseFrom(it).toolInvocationId }
                log(
                    "${method.bareMethodName} $resource $bytes bytes invocation=$invocation " +
                        shown.joinToString(" ") { "$it=${headers.get(key(it))}" },
                )
            },
        )
    }

    val capabilities =
        ServerServiceDefinition.builder(CapabilitiesGrpc.SERVICE_NAME).method(CapabilitiesGrpc.getGetCapabilitiesMethod()) { c ->
            object : ServerCall.Listener<GetCapabilitiesRequest>() {
                override fun onMessage(message: GetCapabilitiesRequest) {
                    val cache =
                        CacheCapabilities.newBuilder()
                            .addDigestFunction(DigestFunction.Value.SHA256)
                            .setSymlinkAbsolutePathStrategy(SymlinkAbsolutePathStrategy.Value.ALLOWED)
                            .setActionCacheUpdateCapabilities(ActionCacheUpdateCapabilities.newBuilder().setUpdateEnabled(!readOnly))
                    c.call.sendHeaders(Metadata())
                    c.call.sendMessage(ServerCapabilities.newBuilder().setCacheCapabilities(cache).build())
                    c.finish(Status.OK, message.instanceName, 0)
                }
            }
        }.build()

    val kvStorage =
        ServerServiceDefinition.builder(KVStorageGrpc.SERVICE_NAME)
            .method(KVStorageGrpc.getPutMethod()) { c ->
                var resource = ""
                var blob = ByteArray(0)
                val responseHeaders = Metadata()
                if (readOnly) {
                    c.finish(Status.PERMISSION_DENIED.withDescription("read-only server"), resource, 0)
                    return@method object : ServerCall.Listener<WriteRequest>() {}
                }
                object : ServerCall.Listener<WriteRequest>() {
                    override fun onMessage(message: WriteRequest) {
                        if (message.resourceName.isNotEmpty()) {
                            resource = message.resourceName
                        }
                        val end = (message.writeOffset + message.data.size()).toInt()
                        if (end > blob.size) {
                            blob = blob.copyOf(end)
                        }
                        message.data.copyTo(blob, message.writeOffset.toInt())
                        if (!message.finishWrite) {
                            return
                        }
                        val sha256 = blob.sha256String()
                        val expected = c.headers.get(key(SHA256_HEADER))
                        if (expected != null && expected != sha256) {
                            responseHeaders.put(
                                key("x-flare-blob-validation-warning"),
                                "blob $resource not stored: its sha256 is $sha256, the request said $expected",
                            )
                            return
                        }
                        File(dir, resource).apply { parentFile.mkdirs() }.writeBytes(blob)
                        File(dir, "$resource.sha256").writeText(sha256)
                    }

                    override fun onHalfClose() {
                        c.call.sendHeaders(responseHeaders)
                        c.call.sendMessage(WriteResponse.newBuilder().setCommittedSize(blob.size.toLong()).build())
                        c.finish(Status.OK, resource, blob.size)
                    }
                }
            }.method(KVStorageGrpc.getGetMethod()) { c ->
                object : ServerCall.Listener<ReadRequest>() {
                    override fun onMessage(message: ReadRequest) {
                        val file = File(dir, message.resourceName)
                        if (!file.isFile) {
                            c.finish(Status.NOT_FOUND.withDescription("no blob ${message.resourceName}"), message.resourceName, 0)
                            return
                        }
                        val blob = file.readBytes()
                        c.call.sendHeaders(Metadata().apply { put(key(SHA256_HEADER), File(dir, "${message.resourceName}.sha256").readText()) })
                        for (offset in blob.indices step 64 * 1024) {
                            c.call.sendMessage(ReadResponse.newBuilder().setData(ByteString.copyFrom(blob, offset, minOf(64 * 1024, blob.size - offset))).build())
                        }
                        c.finish(Status.OK, message.resourceName, blob.size)
                    }
                }
            }.build()

    val builder = NettyServerBuilder.forAddress(InetSocketAddress("localhost", port)).addService(capabilities).addService(kvStorage)
    if (tlsCert != null && tlsKey != null) {
        builder.useTransportSecurity(tlsCert, tlsKey)
    }
    return builder.build().start()
}

fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    val server =
        startServer(
            option("--port")!!.toInt(),
            File(option("--dir")!!),
            option("--token")!!,
            "--read-only" in args,
            option("--tls-cert")?.let(::File),
            option("--tls-key")?.let(::File),
        )
    println("cache server stand-in listening on localhost:${server.port}")
    server.awaitTermination()
}
