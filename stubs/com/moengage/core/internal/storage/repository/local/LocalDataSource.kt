// Stand-in for the MoEngage SDK's LocalDataSource: the SDK state that LocalRepository keeps on the device.
package com.moengage.core.internal.storage.repository.local

import com.moengage.core.model.FeatureStatus
import com.moengage.core.model.RegistrationIds
import com.moengage.core.model.UserSession

interface LocalDataSource {

    fun getFeatureStatus(): FeatureStatus

    fun getLastSyncTime(): Long

    fun setRegistered(isRegistered: Boolean)

    fun setLastSyncTime(lastSyncTime: Long)

    fun clearSession()

    fun getUserSession(): UserSession?

    fun isRegistered(): Boolean

    fun getRegistrationIds(): RegistrationIds

    fun saveUserSession(session: UserSession)
}
