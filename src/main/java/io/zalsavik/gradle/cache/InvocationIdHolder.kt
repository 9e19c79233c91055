package io.zalsavik.gradle.cache

/** The invocation id that the build cache sends with its requests. */
object InvocationIdHolder {
    var invocationId: String = ""
}
