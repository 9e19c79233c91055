// Stand-in for the google.bytestream Kotlin builder that the cache imports under this name; it
// hands on to the builder that protoc generates for ReadRequest.
package com.google.bytestream

inline fun byteStreamProto_ReadRequest(block: ReadRequestKt.Dsl.() -> Unit): ByteStreamProto.ReadRequest = readRequest(block)
