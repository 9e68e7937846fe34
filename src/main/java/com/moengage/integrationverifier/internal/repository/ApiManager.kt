/*
 * Builds the integration verifier's register and unregister calls as POST requests to the base
 * URI. Each wraps the request's query parameters in a JSON body under "query_params". Both block
 * the caller until RestClient returns the raw response, and leave mapping that response to the
 * caller.
 */
package com.moengage.integrationverifier.internal.repository

import com.moengage.core.RestUtils
import com.moengage.core.model.DeviceRequest
import com.moengage.core.model.RegisterDeviceRequest
import com.moengage.core.rest.RequestBuilder
import com.moengage.core.rest.RawResponse
import com.moengage.core.rest.RestClient
import org.json.JSONObject

internal class ApiManager {

    fun sendUnregisterRequest(
        request: DeviceRequest
    ): RawResponse {
        val url = RestUtils.getBaseUriBuilder().appendEncodedPath("integration/unregister_device")
            .build()

        val payload = JSONObject()
            .put("query_params", request.queryParams.build())

        val requestBuilder = RestUtils.getRequestBuilder(url, RequestBuilder.RequestType.POST, request.appId)
        requestBuilder.addBody(payload)

        return RestClient(requestBuilder.build()).executeRequest()
    }

    fun sendRegisterRequest(request: RegisterDeviceRequest): RawResponse {

        val url = RestUtils.getBaseUriBuilder().appendEncodedPath("integration/register_device")
            .build()

        // Writes location, device and push id into the request's own query parameter builder, so
        // the passed request object is changed before its parameters are built into the body.
        with(request.queryParams) {
            putString("lat", request.geoLocation.latitude.toString())
            putString("lng", request.geoLocation.longitude.toString())
            putString("manufacturer", request.manufacturer)
            putString("push_id", request.pushId)
            putString("model", request.model)
        }

        val payload = JSONObject()
            .put("query_params", request.queryParams.build())

        val requestBuilder = RestUtils.getRequestBuilder(url, RequestBuilder.RequestType.POST, request.appId)
        requestBuilder.addBody(payload)

        return RestClient(requestBuilder.build()).executeRequest()
    }
}
