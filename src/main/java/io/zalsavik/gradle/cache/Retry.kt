package io.zalsavik.gradle.cache

import java.lang.System.currentTimeMillis
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout

class RetriesExhaustedException(cause: Throwable?) : Exception("retries exhausted", cause)

/**
 * Runs [attempt] up to retryCount + 1 times within timeoutMillis in all, each attempt bounded by
 * the time that remains. After a failed attempt it calls [onFailure] with the error, the attempt's
 * number and its duration; what onFailure throws ends the retries as it is. When every attempt
 * fails or the time runs out, it throws RetriesExhaustedException with the last error as its cause.
 * Returns the attempts' job, complete once they are over.
 */
suspend fun withRetryAndTimeout(
    retryCount: Int,
    timeoutMillis: Long,
    attempt: suspend (remainingTimeout: Long) -> Unit,
    onFailure: (t: Throwable, attemptCount: Int, elapsedMillis: Long) -> Unit,
): Job {
    val start = currentTimeMillis()
    var lastError: Throwable? = null
    for (attemptCount in 1..retryCount + 1) {
        val remainingTimeout = timeoutMillis - (currentTimeMillis() - start)
        if (remainingTimeout <= 0) {
            break
        }
        val attemptStart = currentTimeMillis()
        try {
            withTimeout(remainingTimeout) { attempt(remainingTimeout) }
            return CompletableDeferred(Unit)
        } catch (t: Throwable) {
            lastError = t
            onFailure(t, attemptCount, currentTimeMillis() - attemptStart)
        }
    }
    throw RetriesExhaustedException(lastError)
}
