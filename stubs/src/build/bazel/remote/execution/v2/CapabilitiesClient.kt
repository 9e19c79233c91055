// Stand-in for the remote execution API's Kotlin client of the Capabilities service.
package build.bazel.remote.execution.v2

import com.google.api.kgax.grpc.ClientCallOptions
import com.google.api.kgax.grpc.GrpcClient
import io.grpc.ManagedChannel

class CapabilitiesClient(channel: ManagedChannel, options: ClientCallOptions) :
    GrpcClient<CapabilitiesClient>(channel, options) {
    override fun copy(options: ClientCallOptions) = CapabilitiesClient(channel, options)

    suspend fun getCapabilities(request: GetCapabilitiesRequest): ServerCapabilities =
        unary(CapabilitiesGrpc.getGetCapabilitiesMethod(), request)

    companion object {
        fun create(channel: ManagedChannel, options: ClientCallOptions) = CapabilitiesClient(channel, options)
    }
}
