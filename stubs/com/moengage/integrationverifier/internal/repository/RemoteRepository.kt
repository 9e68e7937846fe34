// Stand-in for the MoEngage SDK's integration-verifier RemoteRepository: registering and unregistering the device with the server.
package com.moengage.integrationverifier.internal.repository

import com.moengage.core.model.DeviceRequest
import com.moengage.core.model.RegisterDeviceRequest
import com.moengage.core.rest.ApiResult

internal interface RemoteRepository {

    fun unregisterDevice(request: DeviceRequest): ApiResult

    fun registerDevice(request: RegisterDeviceRequest): ApiResult
}
