/*
 * Holds the remote build cache settings that a build script fills in, each with a default, and
 * turns them into a ZalsavikBuildCacheService when Gradle asks the factory for one. The factory
 * reports the cache type and endpoint to Gradle's describer, then passes every setting on
 * unchanged, except the validation level, which it turns from text into a ValidationLevel.
 */
package io.zalsavik.gradle.cache

import org.gradle.caching.BuildCacheService
import org.gradle.caching.BuildCacheServiceFactory
import org.gradle.caching.configuration.AbstractBuildCache

/** The remote build cache's settings, as a settings.gradle sets them. */
open class ZalsavikBuildCache : AbstractBuildCache() {
    var endpoint: String = ""
    var authToken: String = ""
    var chunkSize: Int = 2 * 1024 * 1024
    var timeout: Long = 30
    var debug: Boolean = false
    var orgSlug: String = ""
    var retryCount: Int = 3
    /** none, warn or error */
    var blobValidationLevel: String = "none"
    var tlsCertPath: String? = null
    var overrideAuthority: String? = null
}

/** Creates the remote build cache that Gradle uses for a [ZalsavikBuildCache] configuration. */
class ZalsavikBuildCacheServiceFactory : BuildCacheServiceFactory<ZalsavikBuildCache> {
    override fun createBuildCacheService(
        configuration: ZalsavikBuildCache,
        describer: BuildCacheServiceFactory.Describer,
    ): BuildCacheService =
        with(configuration) {
            describer.type("zalsavik").config("endpoint", endpoint)
            // ValidationLevel.values().single needs exactly one level whose value equals the text.
            // So "warning" or "WARN" throws here rather than falling back, and only none, warn and
            // error pass.
            ZalsavikBuildCacheService(
                endpoint,
                authToken,
                chunkSize,
                timeout,
                debug,
                orgSlug,
                retryCount,
                blobValidationLevel = ValidationLevel.values().single { it.value == blobValidationLevel },
                tlsCertPath = tlsCertPath,
                overrideAuthority = overrideAuthority,
            )
        }
}
