// Stand-in for the MoEngage SDK's integration-verifier ResponseMapper: a server response as an ApiResult.
package com.moengage.integrationverifier.internal.repository

import com.moengage.core.rest.ApiResult
import com.moengage.core.rest.RawResponse

internal class ResponseMapper {

    fun mapToApiResult(response: RawResponse): ApiResult =
        if (response.responseCode == 200) ApiResult.SUCCESS else ApiResult.SOMETHING_WENT_WRONG
}
