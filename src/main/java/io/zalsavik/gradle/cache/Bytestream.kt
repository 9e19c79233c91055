package io.zalsavik.gradle.cache

import com.google.api.kgax.grpc.ClientCallOptions
import com.google.bytestream.ByteStreamProto
import com.google.protobuf.ByteString
import io.grpc.Status
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import org.gradle.caching.BuildCacheKey

fun ByteArray.sha256String(): String =
    MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

fun Throwable.isNotFound() = Status.fromThrowable(this).code == Status.Code.NOT_FOUND

/** Asks the server to validate blobs at [level]. */
fun ClientCallOptions.Builder.withBlobValidationLevelMetadata(level: ValidationLevel) =
    withMetadata("x-flare-blob-validation-level", listOf(level.value))

fun resourceNameForKey(instanceName: String, key: BuildCacheKey) =
    listOf(instanceName, key.hashCode).filter { it.isNotEmpty() }.joinToString("/")

/**
 * Splits [bytes] into write requests of at most [chunkSize] bytes: the resource name on the first,
 * finish_write on the last, and one request for an empty entry.
 */
fun createBytestreamWriteRequests(
    instanceName: String,
    key: BuildCacheKey,
    bytes: ByteArray,
    chunkSize: Int,
): List<ByteStreamProto.WriteRequest> {
    val offsets = (0 until max(bytes.size, 1) step chunkSize).toList()
    return offsets.mapIndexed { index, offset ->
        ByteStreamProto.WriteRequest.newBuilder().apply {
            if (index == 0) {
                resourceName = resourceNameForKey(instanceName, key)
            }
            writeOffset = offset.toLong()
            data = ByteString.copyFrom(bytes, offset, min(chunkSize, bytes.size - offset))
            finishWrite = index == offsets.lastIndex
        }.build()
    }
}
