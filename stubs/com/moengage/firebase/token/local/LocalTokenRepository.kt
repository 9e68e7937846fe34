// Stand-in for the MoEngage SDK's LocalTokenRepository: where the push module keeps its token and reads its status.
package com.moengage.firebase.token.local

import com.moengage.core.model.FeatureStatus

interface LocalTokenRepository {

    fun getStatus(): FeatureStatus

    fun saveToken(token: String)

    fun getToken(): String?

    val isEnabled: Boolean
}
