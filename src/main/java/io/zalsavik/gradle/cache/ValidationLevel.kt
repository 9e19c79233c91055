package io.zalsavik.gradle.cache

/** How a blob whose SHA-256 does not match is handled; [value] is how a user writes the level. */
enum class ValidationLevel(val value: String) {
    NONE("none"),
    WARNING("warn"),
    ERROR("error"),
}
