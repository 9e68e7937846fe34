// Stand-in for the MoEngage SDK's integration-verifier RequestType: which call a NetworkResult answers.
package com.moengage.integrationverifier.internal.model

internal enum class RequestType {
    REGISTER_DEVICE,
    UNREGISTER_DEVICE
}
