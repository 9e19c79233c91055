package io.zalsavik.gradle.cache

import build.bazel.remote.execution.v2.CacheCapabilities
import build.bazel.remote.execution.v2.CapabilitiesGrpc
import build.bazel.remote.execution.v2.DigestFunction
import build.bazel.remote.execution.v2.GetCapabilitiesRequest
import build.bazel.remote.execution.v2.ServerCapabilities
import build.bazel.remote.execution.v2.SymlinkAbsolutePathStrategy
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import io.grpc.testing.TlsTesting
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.gradle.caching.BuildCacheEntryReader
import org.gradle.caching.BuildCacheEntryWriter
import org.gradle.caching.BuildCacheException
import org.gradle.caching.BuildCacheService
import org.gradle.caching.BuildCacheServiceFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubserver.startServer

/** Each test runs through a service that the factory makes from a configuration, as Gradle does. */
class ZalsavikBuildCacheServiceTest {
    @TempDir
    lateinit var dir: File
    private val servers = mutableListOf<Server>()
    private val services = mutableListOf<BuildCacheService>()
    private val serverLog = mutableListOf<String>()

    @AfterEach
    fun stop() {
        services.forEach { it.close() }
        servers.forEach { it.shutdownNow() }
    }

    /**
     * Port 0 lets the system pick a free port. The tls pair is certificate then key, and every
     * server shares dir, so blobs written through one server are visible to the others.
     */
    private fun server(readOnly: Boolean = false, tls: Pair<File, File>? = null) =
        startServer(0, dir, "token", readOnly, tls?.first, tls?.second) { synchronized(serverLog) { serverLog += it } }
            .also { servers += it }

    /**
     * The describer ignores what it is told, since these tests only use the service that the
     * factory returns.
     */
    private fun service(endpoint: String, configure: ZalsavikBuildCache.() -> Unit = {}): BuildCacheService {
        val describer =
            object : BuildCacheServiceFactory.Describer {
                override fun type(type: String) = this

                override fun config(name: String, value: String) = this
            }
        val configuration =
            ZalsavikBuildCache().apply {
                this.endpoint = endpoint
                authToken = "token"
                chunkSize = 1024
                timeout = 10
                retryCount = 1
                // configure runs last, so a test's own settings override the token, 1024-byte
                // chunk size, timeout and single retry set above.
                configure()
            }
        return ZalsavikBuildCacheServiceFactory().createBuildCacheService(configuration, describer).also { services += it }
    }

    private fun service(server: Server, configure: ZalsavikBuildCache.() -> Unit = {}) =
        service("grpc://localhost:${server.port}", configure)

    private fun BuildCacheService.store(hash: String, bytes: ByteArray) =
        store(
            key(hash),
            object : BuildCacheEntryWriter {
                // The writer hands over the whole array in one write, and getSize reports the same
                // length.
                override fun writeTo(output: java.io.OutputStream) = output.write(bytes)

                override fun getSize() = bytes.size.toLong()
            },
        )

    /** The bytes loaded, or null on a miss. */
    private fun BuildCacheService.load(hash: String): ByteArray? {
        val output = ByteArrayOutputStream()
        // The reader copies the stream into output. load's boolean tells a hit from a miss, so a
        // miss returns null rather than an empty array.
        return if (load(key(hash), BuildCacheEntryReader { it.copyTo(output) })) output.toByteArray() else null
    }

    @Test
    fun `store then load gives back an entry of several chunks`() {
        val cache = service(server())
        // 5000 bytes is more than the 1024-byte chunkSize that service sets, so the entry cannot
        // travel in one chunk.
        val bytes = Random.nextBytes(5000)
        cache.store("aa01", bytes)
        assertArrayEquals(bytes, cache.load("aa01"))
    }

    @Test
    fun `load of a key never stored is a miss`() {
        assertEquals(null, service(server()).load("aa02"))
    }

    @Test
    fun `a read-only server refuses pushes and still serves loads`() {
        // The entry goes in through a writable server over the shared folder, so the read-only
        // server can still find and serve it.
        service(server()).store("aa03", byteArrayOf(1, 2, 3))
        val readOnly = service(server(readOnly = true))
        val e = assertThrows<BuildCacheException> { readOnly.store("aa04", byteArrayOf(1)) }
        assertTrue(e.message!!.contains("pushes to this cache are not supported"))
        assertArrayEquals(byteArrayOf(1, 2, 3), readOnly.load("aa03"))
    }

    @Test
    fun `a blob changed on disk is a miss at warn and an error at error`() {
        val server = server()
        service(server) { blobValidationLevel = "warn" }.store("aa05", byteArrayOf(1, 2, 3))
        // Overwriting the blob leaves its .sha256 file stale, so the SHA-256 header the server
        // sends no longer matches the bytes.
        File(dir, "aa05").writeBytes(byteArrayOf(9, 9, 9))
        // Each level gets a fresh service over the same server: at warn the mismatch is a miss,
        // and at error the same load throws.
        assertEquals(null, service(server) { blobValidationLevel = "warn" }.load("aa05"))
        assertThrows<BuildCacheException> { service(server) { blobValidationLevel = "error" }.load("aa05") }
    }

    @Test
    fun `a grpcs endpoint with a custom certificate and authority stores and loads`() {
        // Copies grpc-java's test certificates from the classpath into the temporary folder, since
        // the server and the configuration both take file paths.
        fun file(name: String) = File(dir, name).apply { TlsTesting.loadCert(name).use { writeBytes(it.readBytes()) } }
        val server = server(tls = file("server1.pem") to file("server1.key"))
        val cache =
            service("grpcs://localhost:${server.port}") {
                tlsCertPath = file("ca.pem").path
                // The test server certificate does not name localhost, so the authority is set to
                // a host name the certificate covers.
                overrideAuthority = "foo.test.google.fr"
            }
        cache.store("aa06", byteArrayOf(4, 5, 6))
        assertArrayEquals(byteArrayOf(4, 5, 6), cache.load("aa06"))
    }

    @Test
    fun `the token, the org and the invocation id reach the server`() {
        val server = server()
        service(server) { orgSlug = "acme" }.store("aa07", byteArrayOf(7))
        // The server logs one line per call, so single fails unless this store made exactly one
        // Put for the key.
        val put = synchronized(serverLog) { serverLog.single { it.startsWith("Put aa07 ") } }
        // The trailing space makes the match exact, so an absent id, which the server logs as
        // null, fails.
        assertTrue(put.contains("invocation=${InvocationIdHolder.invocationId} "), put)
        assertTrue(put.contains("x-org-id=acme"), put)

        // A wrong token gets UNAUTHENTICATED from the server. Status.fromThrowable also looks
        // through the exception's causes for the status.
        val e = assertThrows<Exception> { service(server) { authToken = "wrong" }.load("aa07") }
        assertEquals(Status.Code.UNAUTHENTICATED, Status.fromThrowable(e).code)
    }

    @Test
    fun `store fails on a server that lacks SHA256 or allowed absolute symlinks`() {
        val supported =
            CacheCapabilities.newBuilder()
                .addDigestFunction(DigestFunction.Value.SHA256)
                .setSymlinkAbsolutePathStrategy(SymlinkAbsolutePathStrategy.Value.ALLOWED)
                .apply { actionCacheUpdateCapabilitiesBuilder.updateEnabled = true }
        // Case one lists no digest function, and case two disallows absolute symlinks. clone keeps
        // the shared builder unchanged between cases.
        for (capabilities in listOf(supported.clone().clearDigestFunction(), supported.clone().setSymlinkAbsolutePathStrategy(SymlinkAbsolutePathStrategy.Value.DISALLOWED))) {
            // This server has only the Capabilities service and no token check, so the expected
            // error comes from the capabilities answer, not from a Put.
            val server =
                NettyServerBuilder.forPort(0).addService(
                    object : CapabilitiesGrpc.CapabilitiesImplBase() {
                        override fun getCapabilities(request: GetCapabilitiesRequest, response: StreamObserver<ServerCapabilities>) {
                            response.onNext(ServerCapabilities.newBuilder().setCacheCapabilities(capabilities).build())
                            response.onCompleted()
                        }
                    },
                ).build().start().also { servers += it }
            val cache = service(server)
            // Storing twice checks that the second store fails as well, not just the first.
            repeat(2) {
                val e = assertThrows<BuildCacheException> { cache.store("aa08", byteArrayOf(8)) }
                assertTrue(e.message!!.contains("missing or unsupported cache capabilities"), e.message)
            }
        }
    }
}
