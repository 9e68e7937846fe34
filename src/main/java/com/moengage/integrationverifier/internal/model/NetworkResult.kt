/*
 * Pairs the kind of device request sent with its mapped result.
 */
package com.moengage.integrationverifier.internal.model

import com.moengage.core.rest.ApiResult

internal data class NetworkResult(
    val requestType: RequestType,
    val apiResult: ApiResult
)
