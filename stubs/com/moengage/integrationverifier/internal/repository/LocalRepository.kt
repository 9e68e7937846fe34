// Stand-in for the MoEngage SDK's integration-verifier LocalRepository: the verification state and device data kept on the device.
package com.moengage.integrationverifier.internal.repository

import com.moe.pushlibrary.models.GeoLocation
import com.moengage.core.model.BaseRequest
import com.moengage.core.model.FeatureStatus

internal interface LocalRepository {

    val status: FeatureStatus

    fun setLastSyncTime(lastSyncTime: Long)

    val isEnabled: Boolean

    val token: String?

    fun setRegistered(registered: Boolean)

    val lastSyncTime: Long

    val baseRequest: BaseRequest

    val geoLocation: GeoLocation?
}
