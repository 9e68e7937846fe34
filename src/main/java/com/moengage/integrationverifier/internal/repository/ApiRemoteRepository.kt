/*
 * Implements the remote calls by sending each request through ApiManager and converting the raw
 * response to an ApiResult, using one ResponseMapper kept per instance.
 */
package com.moengage.integrationverifier.internal.repository

import com.moengage.core.model.DeviceRequest
import com.moengage.core.model.RegisterDeviceRequest
import com.moengage.core.rest.ApiResult

internal class ApiRemoteRepository(private val apiManager: ApiManager) : RemoteRepository {

    private val responseMapper: ResponseMapper = ResponseMapper()

    override fun unregisterDevice(request: DeviceRequest): ApiResult {
        val response = apiManager.sendUnregisterRequest(request)
        // Any exception from the network call propagates to the caller, where
        // VerificationRepository catches it.
        return responseMapper.mapToApiResult(response)
    }

    override fun registerDevice(request: RegisterDeviceRequest): ApiResult {
        val response = apiManager.sendRegisterRequest(request)
        return responseMapper.mapToApiResult(response)
    }
}
