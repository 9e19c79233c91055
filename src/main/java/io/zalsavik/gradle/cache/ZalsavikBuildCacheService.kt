/*
 * Implements Gradle's remote build cache over gRPC: entries are sent as ByteStream write messages
 * and fetched with a ByteStream read through KVStorageClient instances handed out by a
 * ClientBalancer. The first store checks the server's capabilities once, under a lock, on its own
 * channel, and only then buffers the entry in memory and streams it in chunks. load streams the
 * blob back and turns a NOT_FOUND status into a cache miss. Every call carries lazily built
 * headers holding the token, build identifiers and a binary RequestMetadata with an invocation ID.
 * Optional SHA-256 validation compares digests sent in headers, and close releases the channels
 * and the shared thread pool.
 */
package io.zalsavik.gradle.cache

import build.bazel.remote.execution.v2.CapabilitiesClient
import build.bazel.remote.execution.v2.DigestFunction
import build.bazel.remote.execution.v2.ServerCapabilities
import build.bazel.remote.execution.v2.SymlinkAbsolutePathStrategy
import build.bazel.remote.execution.v2.getCapabilitiesRequest
import build.bazel.remote.execution.v2.requestMetadata
import build.bazel.remote.execution.v2.toolDetails

import com.google.api.kgax.grpc.ClientCallOptions
import com.google.api.kgax.grpc.ClientStreamingCall
import com.google.api.kgax.grpc.ResponseMetadata
import com.google.bytestream.ByteStreamProto
import com.google.bytestream.readRequest

import io.grpc.CallCredentials
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.System.currentTimeMillis
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.math.floor
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import kv_storage.KVStorageClient

import org.gradle.caching.BuildCacheEntryReader
import org.gradle.caching.BuildCacheEntryWriter
import org.gradle.caching.BuildCacheException
import org.gradle.caching.BuildCacheKey
import org.gradle.caching.BuildCacheService

/**
 * Defaults scale with the CPU count. With 12 CPUs, numChannels is max(2, floor(12 / 6.0)) = 2 and
 * maxConcurrencyPerChannel is 12. The one pool of 12 threads runs callbacks for every channel,
 * including the capabilities channel.
 */
class ZalsavikBuildCacheService(
  private val endpoint: String,
  private val authToken: String,
  private val chunkSize: Int,
  timeout: Long,
  private val debug: Boolean,
  private val orgSlug: String,
  private val retryCount: Int,
  // one channel per six CPUs, but at least two
  private val numChannels: Int = max(2, floor(Runtime.getRuntime().availableProcessors() / 6.0).toInt()),
  // total cpus
  private val maxConcurrencyPerChannel: Int = Runtime.getRuntime().availableProcessors(),
  // a single thread pool shared across all channels
  private val pool: ExecutorService = Executors.newFixedThreadPool(
    maxConcurrencyPerChannel,
  ),
  private val blobValidationLevel: ValidationLevel,
  private val tlsCertPath: String? = null,
  private val overrideAuthority: String? = null,
) : BuildCacheService {
    private val mainCoroutineScope = MainScope()
    /**
     * Hours, minutes and seconds come first, then day-month-year; created on the first log call.
     */
    private val dateTimeFormatter by lazy { DateTimeFormatter.ofPattern("HH:mm:ss dd-MM-yyyy") }

    /**
     * The "-bin" suffix marks this header as binary under gRPC rules, so it must be written with
     * BINARY_BYTE_MARSHALLER.
     */
    private val bazelReqMetadataKey: String = "build.bazel.remote.execution.v2.requestmetadata-bin"
    /**
     * Computed on first use, which happens when requestMetadata is first built. It prefers the
     * analytics plugin's ID. Any exception from the reflection, such as the class being absent, is
     * caught by runCatching and only logged.
     */
    private val invocationId: String by lazy {
        runCatching {
            analyticsInvocationId?.let {
                log("Got invocation ID from analytics: $it")
                // Returns from the lazy initializer itself, so no new ID is generated and
                // InvocationIdHolder is left untouched.
                return@lazy it
            }
        }.onFailure {
            log("Failed to get invocation ID from analytics: $it")
        }
        debugln("Generating new invocation ID")
        val generatedId = UUID.randomUUID().toString()

        // Stores the generated ID in InvocationIdHolder and returns the value read back from it.
        InvocationIdHolder.invocationId = generatedId
        return@lazy InvocationIdHolder.invocationId
    }

    // Reads the invocation ID of the analytics plugin, if it is on the classpath
    private val analyticsInvocationId: String?
        get() {
            // Class.forName throws rather than returning null when the class is missing; that
            // exception reaches the runCatching in invocationId.
            Class.forName("io.zalsavik.gradle.analytics.services.InvocationIdHolder")?.let { clazz ->
                clazz.kotlin.objectInstance?.let {
                    // Locks on the plugin's object instance while the private field is made
                    // accessible and read.
                    synchronized(it) {
                        clazz.declaredFields.find { it.name == "invocationId" }?.let { field ->
                            field.isAccessible = true
                            field.get(clazz.kotlin.objectInstance)?.let { value ->
                                if (value is String && value != "") {
                                    return value
                                }
                            }
                        }
                        return null
                    }
                }
            }
            return null
        }

    /**
     * Built once, the first time call credentials are applied, and then shared by every call on
     * every channel.
     */
    private val requestMetadata: Metadata by lazy {
        val headers =
            Metadata().apply {
                put(
                    Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER),
                    "Bearer $authToken",
                )
                // The org header is sent only when orgSlug has non-whitespace content.
                if (orgSlug.isNotBlank()) {
                    put(
                        Metadata.Key.of("x-org-id", Metadata.ASCII_STRING_MARSHALLER),
                        orgSlug,
                    )
                }

                put(
                    Metadata.Key.of("x-flare-builduser", Metadata.ASCII_STRING_MARSHALLER),
                    System.getProperty("user.name"),
                )
                // Each environment-derived header is added only when its variable is set.
                System.getenv("ZALSAVIK_APP_SLUG")?.let {
                    put(
                        Metadata.Key.of("x-app-id", Metadata.ASCII_STRING_MARSHALLER),
                        it,
                    )
                }
                System.getenv("ZALSAVIK_BUILD_SLUG")?.let {
                    put(
                        Metadata.Key.of("x-flare-build-id", Metadata.ASCII_STRING_MARSHALLER),
                        it,
                    )
                }
                System.getenv("ZALSAVIK_STEP_EXECUTION_ID")?.let {
                    put(
                        Metadata.Key.of("x-flare-step-id", Metadata.ASCII_STRING_MARSHALLER),
                        it,
                    )
                }

                // A protobuf RequestMetadata, serialized to bytes, that tags every call with the
                // invocation ID and the tool name.
                put(
                    Metadata.Key.of(
                        bazelReqMetadataKey,
                        Metadata.BINARY_BYTE_MARSHALLER,
                    ),
                    requestMetadata {
                        this.toolInvocationId = invocationId
                        this.toolDetails =
                            toolDetails {
                                this.toolName = "gradle"
                            }
                    }.toByteArray(),
                )

                // Request the fast validation mode from the server
                put(
                    Metadata.Key.of("x-flare-ac-validation-mode", Metadata.ASCII_STRING_MARSHALLER),
                    "fast",
                )

                debugln("Request metadata invocationId: $invocationId")
                // The authorization key is left out so the token is not printed. The binary key is
                // left out because reading a "-bin" key with the ASCII marshaller is rejected by
                // gRPC.
                debugln(
                    "Request metadata: ${(keys() - listOf("authorization", bazelReqMetadataKey)).map {
                        it to get(
                            Metadata.Key.of(
                                it,
                                Metadata.ASCII_STRING_MARSHALLER,
                            ),
                        )
                    }.joinToString(";")}",
                )
            }

        return@lazy headers
    }

    /**
     * null means the capabilities have not been confirmed yet, and store will check them. false
     * means the server refuses action-cache updates, and true allows pushes.
     */
    private var writeEnabled: Boolean? = null
    /**
     * Lock object held by store so that concurrent stores run at most one capabilities check at a
     * time.
     */
    private val writeEnabledMutex = Any()

    private val instanceName = ""
    /**
     * timeout is given in seconds; 30 becomes 30000 ms per call to withRetryAndTimeout.
     */
    private val timeoutMillis = timeout * 1000
    /**
     * The capabilities check is capped at 10 s, separate from the per-blob timeout.
     */
    private val getCapsTimeout: Long = 10 * 1000

    // does not utilize the connection pool
    private val capabilitiesClientLazy = lazy {
        // Runs on the first capabilities check, on a channel made just for it. The Lazy object is
        // kept so close can test isInitialized without forcing creation.
        debugln("Creating capabilities client")
        CapabilitiesClient.create(channelFactory(), clientCallOptions)
    }
    private val capabilitiesClient by capabilitiesClientLazy
    /**
     * Set by initClients in init; it stays unset if init failed, which close checks.
     */
    private lateinit var clients: ClientBalancer<KVStorageClient>

    /**
     * Setup failures are only logged, so the service is still built; later calls then meet an
     * uninitialized clients property.
     */
    init {
        try {
            initGrpcLogging()
            initClients()
            log("\uD83E\uDD16 Bitrise remote cache enabled")
            debugln("Channels: $numChannels, concurrency per channel: $maxConcurrencyPerChannel")
        } catch (e: Exception) {
            log("fatal: Failed to initialize remote cache: $e")
        }
    }

    /**
     * A getter, so each access builds fresh ClientCallOptions; every client and the capabilities
     * client attach the same requestMetadata through them.
     */
    private val clientCallOptions
        get() =
            ClientCallOptions(
                object : CallCredentials() {
                    override fun applyRequestMetadata(
                        requestInfo: RequestInfo?,
                        appExecutor: Executor?,
                        applier: MetadataApplier?,
                    ) {
                        // A failure while building or applying the headers is logged instead of
                        // being thrown into gRPC's credentials path.
                        try {
                            applier?.apply(requestMetadata)
                        } catch (e: Throwable) {
                            log("Failed to apply request metadata: $e")
                        }
                    }

                    override fun thisUsesUnstableApi() {
                    }
                },
            )

    /**
     * Validation is on only for the WARNING and ERROR levels; every other ValidationLevel skips
     * hashing and validation headers.
     */
    private inline val blobValidationEnabled: Boolean
        get() = blobValidationLevel == ValidationLevel.ERROR || blobValidationLevel == ValidationLevel.WARNING

    /**
     * Runs on response headers. It first acts on any server warning and then returns the digest
     * the server reports, or null when validation is off or the header is absent.
     */
    private fun ResponseMetadata.handleBlobValidationMetadata(): String? {
        if (!blobValidationEnabled) {
            return null
        }

        blobValidation(get("x-flare-blob-validation-warning"))

        return get("x-flare-blob-validation-sha256")
    }

    /**
     * A null or empty warning is ignored at every level. Otherwise WARNING only logs it and ERROR
     * throws it as a BuildCacheException.
     */
    private fun blobValidation(warning: String?) {
        when (blobValidationLevel) {
            ValidationLevel.WARNING -> {
                if (warning.isNullOrEmpty()) {
                    return
                }
                log("warn: $warning")
            }

            ValidationLevel.ERROR -> {
                if (warning.isNullOrEmpty()) {
                    return
                }
                throw BuildCacheException(warning)
            }

            else -> {
                return
            }
        }
    }

    /**
     * Prints only when the debug flag was passed to the constructor.
     */
    private fun debugln(msg: String) {
        if (debug) {
            log("DEBUG: $msg")
        }
    }

    private fun log(msg: String) {
        println("[Zalsavik Build Cache] [${dateTimeFormatter.format(LocalDateTime.now())}] $msg")
    }

    /**
     * Sets the java.util.logging level of the io.grpc logger: everything in debug mode, otherwise
     * only warnings and worse.
     */
    private fun initGrpcLogging() {
        Logger
            .getLogger("io.grpc")
            .run {
                level = if (debug) {
                    Level.ALL
                } else {
                    Level.WARNING
                }
            }
    }

    /**
     * The balancer gets factories instead of ready objects, so channels and clients are built
     * through channelFactory and clientFactory with the same settings.
     */
    private fun initClients() {
        clients =
            ClientBalancer(
                numChannels,
                maxConcurrencyPerChannel,
                { channelFactory() },
                { clientFactory(it) },
                debug,
            )
    }

    /**
     * Each client shares clientCallOptions, so every put and get carries the requestMetadata
     * headers.
     */
    private fun clientFactory(channel: ManagedChannel) = KVStorageClient.create(channel, clientCallOptions)

    private fun channelFactory(): ManagedChannel {
        try {
            debugln("Creating channel to $endpoint")
            var plaintext = false
            var endpoint = endpoint
            val useCustomTLS = !tlsCertPath.isNullOrEmpty()
            when {
                endpoint.startsWith("grpc://") -> {
                    plaintext = true
                    endpoint = endpoint.removePrefix("grpc://")
                }

                endpoint.startsWith("grpcs://") -> {
                    endpoint = endpoint.removePrefix("grpcs://")
                }

                endpoint.endsWith(":443") -> {
                    // legacy endpoint format without a scheme
                    endpoint = endpoint
                }
            }
            if (useCustomTLS) {
                plaintext = false
            }

            val channelBuilder =
                if (useCustomTLS) {
                    // Netty's builder is needed here to install a trust manager loaded from the
                    // PEM file at tlsCertPath.
                    NettyChannelBuilder
                        .forTarget(endpoint)
                        .sslContext(
                            GrpcSslContexts
                                .forClient()
                                .trustManager(File(tlsCertPath!!))
                                .build(),
                        )
                } else {
                    ManagedChannelBuilder.forTarget(endpoint)
                }

            // Turns on gRPC's channel-level retries, capped at retryCount attempts, in addition to
            // the retries done by withRetryAndTimeout.
            channelBuilder
                .enableRetry()
                .maxRetryAttempts(retryCount)
                .executor(
                    object : Executor {
                        override fun execute(command: Runnable) {
                            // Only submit to the pool if it is neither shut down nor terminated.
                            if (!pool.isShutdown && !pool.isTerminated) {
                                // Runs the gRPC callback on the shared pool, and get() blocks the
                                // submitting thread until that callback has finished.
                                pool.submit(command).get()
                            }
                        }
                    },
                )
            if (plaintext) {
                channelBuilder.usePlaintext()
            } else {
                // The authority override is applied only on TLS channels.
                if (!overrideAuthority.isNullOrEmpty()) {
                    channelBuilder.overrideAuthority(overrideAuthority)
                }
                channelBuilder.useTransportSecurity()
            }
            return channelBuilder.build()
        } catch (t: Throwable) {
            // Any failure, such as an unreadable certificate file, is wrapped so Gradle sees a
            // BuildCacheException.
            throw BuildCacheException("Failed to initialize cache connection: $t", t)
        }
    }

    /**
     * Runs the capabilities RPC on the IO dispatcher with a 10 s limit. On success it shuts down
     * the capabilities channel, waiting up to 2 s for it to terminate.
     */
    private suspend fun checkCapabilities() {
        val baseErr = "Failed to initialize build cache connection to $endpoint"
        val startT = currentTimeMillis()
        try {
            withContext(Dispatchers.IO) {
                withTimeout(getCapsTimeout) {
                    val capabilities =
                        capabilitiesClient.getCapabilities(
                            getCapabilitiesRequest {
                                this.instanceName = this@ZalsavikBuildCacheService.instanceName
                            },
                        )

                    // checkServerCapabilities also records writeEnabled as a side effect when the
                    // server qualifies.
                    if (!checkServerCapabilities(capabilities)) {
                        throw BuildCacheException("The remote server has missing or unsupported cache capabilities.")
                    }

                    debugln("Connected to remote server successfully; write-enabled: $writeEnabled")

                    capabilitiesClient.also {
                        it.channel.shutdownNow()
                        it.channel.awaitTermination(2, TimeUnit.SECONDS)
                    }
                    debugln("Checking capabilities took ${currentTimeMillis() - startT} ms")
                }
            }
        } catch (t: Throwable) {
            // Passes its own BuildCacheException through unchanged. Any other error, including a
            // timeout, is wrapped with the endpoint in the message.
            if (t is BuildCacheException) {
                throw t
            }

            throw BuildCacheException("$baseErr: $t", t)
        }
    }

    /**
     * The server must offer cache capabilities, SHA256 digests and the ALLOWED absolute-symlink
     * strategy. writeEnabled is recorded only when they are all there, so the next store checks again.
     */
    private fun checkServerCapabilities(capabilities: ServerCapabilities): Boolean {
        if (!capabilities.hasCacheCapabilities()) {
            return false
        }
        // For example, a server offering SHA256 digests but a DISALLOWED absolute-symlink strategy
        // is rejected.
        val supported = capabilities.cacheCapabilities.digestFunctionList
            .any { it == DigestFunction.Value.SHA256 } &&
            capabilities.cacheCapabilities.symlinkAbsolutePathStrategy == SymlinkAbsolutePathStrategy.Value.ALLOWED
        if (supported) {
            // updateEnabled may be false, for example for a read-only token; store then rejects
            // every push without checking again.
            writeEnabled = capabilities.cacheCapabilities.actionCacheUpdateCapabilities.updateEnabled
        }
        return supported
    }

    /**
     * Blocks the Gradle thread for both the capabilities check and the upload. Every failure
     * reaches Gradle as a BuildCacheException.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    @ExperimentalCoroutinesApi
    override fun store(
        key: BuildCacheKey,
        writer: BuildCacheEntryWriter,
    ) {
        synchronized(writeEnabledMutex) {
            // Only the first store, or a store after a failed check, calls the server; an
            // exception from checkCapabilities leaves the lock and writeEnabled unchanged.
            if (writeEnabled == null) {
                runBlocking {
                    checkCapabilities()
                }
            }
            if (writeEnabled != true) {
                throw BuildCacheException(
                    "pushes to this cache are not supported.\n\tAre you using a read only token? If so, set push = false in your gradle config",
                )
            }
        }
        try {
            runBlocking {
                // The whole entry is buffered in memory before sending, because the request list
                // and the committed-size check both need its full length.
                val output = ByteArrayOutputStream()
                writer.writeTo(output)
                writeBlob(key, output.toByteArray())
            }
        } catch (t: Throwable) {
            // This also wraps BuildCacheExceptions from writeBlob, such as exhausted retries or
            // validation errors.
            throw BuildCacheException("Failed to `store` cache entry: $t", t)
        }

        return
    }

    /**
     * Uploads one entry as a client-streaming put and checks that the server committed exactly
     * contentBytes.size bytes.
     */
    private suspend fun writeBlob(
        key: BuildCacheKey,
        contentBytes: ByteArray,
    ) {
        withContext(Dispatchers.IO) {
            val sha256: String
            // The digest is computed only when validation is on; it goes to the server in the
            // x-flare-blob-validation-sha256 header.
            if (blobValidationEnabled) {
                sha256 = contentBytes.sha256String()
                debugln(
                    "writeBlob start: ${key.hashCode} is ${contentBytes.size / 1024.0} KiB\nsha256=$sha256",
                )
            } else {
                sha256 = ""
                debugln(
                    "writeBlob start: ${key.hashCode} is ${contentBytes.size / 1024.0} KiB",
                )
            }
            // The request messages are built once, from chunkSize, and the same list is resent on
            // each attempt.
            val requests =
                createBytestreamWriteRequests(
                    instanceName,
                    key,
                    contentBytes,
                    chunkSize,
                )

            // Kept outside the attempt lambda so the error callback can close and cancel the
            // stream of the attempt that failed.
            var stream: ClientStreamingCall<ByteStreamProto.WriteRequest, ByteStreamProto.WriteResponse>? = null
            val start = currentTimeMillis()
            try {
              // getNext hands out a client from the balancer, and use closes what it returned when
              // the block ends, even on error.
              val job = clients.getNext().use {client ->
                withRetryAndTimeout(
                    retryCount,
                    timeoutMillis,
                    { remainingTimeout ->

                        stream =
                            when (blobValidationEnabled) {
                                false -> {
                                    client.put()
                                }

                                true -> {
                                    // With validation on, the put also sends the validation level,
                                    // the local digest and a handler that checks the server's
                                    // response headers.
                                    client
                                            .prepare {
                                                withBlobValidationLevelMetadata(blobValidationLevel)
                                                withMetadata(
                                                        "x-flare-blob-validation-sha256",
                                                        listOf(sha256),
                                                )
                                                onResponseMetadata { it.handleBlobValidationMetadata() }
                                            }.put()
                                }
                            }

                        // Every chunk is sent, then the request side is closed, so the server sees
                        // the end of the stream before the response is awaited.
                        requests.forEach { stream!!.requests.send(it) }

                        stream!!.requests.close()

                        val resp = stream!!.response.await()
                        // For example, a 10000-byte blob with committedSize 8192 fails this
                        // attempt and leads to a retry.
                        if (resp.committedSize != contentBytes.size.toLong()) {
                            throw Throwable(
                                    "didnt commit expected number of bytes to remote (EOF?). Got " +
                                            "${resp.committedSize}, wanted ${contentBytes.size}",
                            )
                        }
                    },
                    {
                        // Runs after a failed attempt. If retryCount is 3, attempt 1 reports 3
                        // attempts remaining, because retryCount + 1 attempts are counted.
                        t: Throwable,
                        attemptCount: Int,
                        elapsedTime: Long,
                        ->
                        stream?.let {
                            // Closes and cancels the failed stream so it does not stay open while
                            // the next attempt starts.
                            it.requests.close()
                            it.response.cancel()
                        }
                        log(
                                "Attempt #$attemptCount failed to send ${contentBytes.size} byte " +
                                        "blob ${key.hashCode}\n  err: '${t.message}' " +
                                        "duration: $elapsedTime ms, attempts remaining: ${retryCount + 1 - attemptCount}, " +
                                        "request messages: ${requests.size}",
                        )
                    },
                )
                };
               job.join()
            } catch (ret: RetriesExhaustedException) {
                debugln(
                    "writeBlob failed: ${key.hashCode} failed to send " +
                        "after ${(currentTimeMillis() - start) / 1000.0} " +
                        "seconds and $retryCount retries",
                )
                // Only the message of the last cause is kept, and the BuildCacheException is
                // thrown without it as cause.
                val innerErr = ret.cause
                throw BuildCacheException(
                    "Failed to write blob ${key.hashCode} and exhausted retry limit of $retryCount. Inner Error: ${innerErr?.message}",
                )
            }

            debugln(
                "writeBlob success: ${key.hashCode} finished " +
                    "after ${currentTimeMillis() - start} ms",
            )
        }
    }

    /**
     * Returns true when the entry was fetched and handed to the reader. Any gRPC NOT_FOUND,
     * including one wrapped as a cause, is reported as a miss, and other errors propagate to
     * Gradle.
     */
    override fun load(
        key: BuildCacheKey,
        reader: BuildCacheEntryReader,
    ): Boolean =
        runBlocking {
            try {
                val bytes = readBlob(key)
                reader.readFrom(bytes.inputStream())
                true
            } catch (t: Throwable) {
                // Status.fromThrowable searches the cause chain for a gRPC status, so a NOT_FOUND
                // raised during validation also counts as a miss.
                if (Status.fromThrowable(t).code == Status.Code.NOT_FOUND) {
                    false
                } else {
                    throw t
                }
            }
        }

    /**
     * Streams the blob for key and returns its bytes. With validation on, it also compares their
     * SHA-256 with the digest from the response headers.
     */
    private suspend fun readBlob(key: BuildCacheKey) =
        withContext(Dispatchers.IO) {
            val resource = resourceNameForKey(instanceName, key)
            var result: ByteArray = byteArrayOf()
            val start = currentTimeMillis()
            val req = readRequest { resourceName = resource }
            // Set by the response-metadata handler of the last attempt; it stays null if the
            // server sent no digest header.
            var expectedSha256: String? = null
            try {
              clients.getNext().use { client ->
                withRetryAndTimeout(
                    retryCount,
                    timeoutMillis,
                    { remainingTimeout ->
                        val call =
                            if (blobValidationEnabled) {
                                client
                                    .prepare {
                                        withBlobValidationLevelMetadata(blobValidationLevel)
                                        onResponseMetadata { expectedSha256 = it.handleBlobValidationMetadata() }
                                    }.get(req)
                            } else {
                                client.get(req)
                            }
                        // Each attempt collects into its own buffer and assigns result only after
                        // the stream is fully read, so a failed attempt leaves no partial bytes
                        // behind.
                        val output = ByteArrayOutputStream()
                        for (response in call.responses) {
                            response.data.writeTo(output)
                        }
                        result = output.toByteArray()
                    },
                    {
                        t: Throwable,
                        attemptCount: Int,
                        attemptElapsed: Long,
                        ->
                        if (t.isNotFound()) {
                            debugln("blob ${key.hashCode} not found after $attemptElapsed ms")
                            throw t
                        }
                        log(
                            "Attempt #$attemptCount failed to Get() blob ${key.hashCode}\n  err: '${t.message}', " +
                                "duration: $attemptElapsed ms, attempts remaining: ${retryCount + 1 - attemptCount}",
                        )
                    },
                )
              }
            } catch (ret: RetriesExhaustedException) {
                // Throws the last attempt's cause so load can read its gRPC status; the wrapper
                // itself is thrown only when there is no cause.
                throw ret.cause ?: ret
            }
            if (blobValidationEnabled) {
                val time = currentTimeMillis() - start
                val startSha256 = currentTimeMillis();
                val actualSha256 = result.sha256String();
                val costSha256 = currentTimeMillis() - startSha256;
                debugln("fetched ${key.hashCode} from remote in $time ms\nsha256=$actualSha256\nhashed in $costSha256 ms")

                // A missing server digest leaves expectedSha256 null, which never equals the
                // computed digest and so is handled as a mismatch.
                if (expectedSha256 != actualSha256) {
                    val err =
                        "Local blob integrity validation failed: wanted $expectedSha256, got $actualSha256 for blob ${key.hashCode}"
                    when (blobValidationLevel) {
                        // At WARNING a mismatch is thrown as NOT_FOUND, which load reports as a
                        // miss.
                        ValidationLevel.WARNING -> {
                            log("warn: $err;\nHandling this as a NOT_FOUND because blobValidationLevel=warn")
                            // a NOT_FOUND is treated as a cache miss
                            throw Status.NOT_FOUND.asException()
                        }
                        // At ERROR a mismatch fails the load outright, because load rethrows any
                        // error that is not NOT_FOUND.
                        ValidationLevel.ERROR -> {
                            log("err: " + err)
                            throw BuildCacheException("err: " + err)
                        }
                        else -> {}
                    }
                }
            } else {
              debugln("fetched ${key.hashCode} from remote in ${currentTimeMillis() - start} ms")
            }

            result
        }

    /**
     * The pool is shut down after the clients are closed, so the balancer's channels can still use
     * it while they close. Clients that were never made, as after a failed setup, are skipped.
     */
    override fun close() {
        debugln("CLOSING REMOTE CONNECTION")
        // Skips the balancer when init failed before clients was assigned.
        if (::clients.isInitialized) {
            clients.close()
        }

        pool.shutdownNow()

        // Closes the capabilities channel only if it was ever created; checking it through the
        // Lazy object avoids creating it just to close it.
        if (capabilitiesClientLazy.isInitialized()) {
            capabilitiesClient.let {
                it.channel.shutdownNow()
                it.channel.awaitTermination(2, TimeUnit.SECONDS)
            }
        }
        // Cancels the scope as the last step of close.
        mainCoroutineScope.cancel()
    }
}
