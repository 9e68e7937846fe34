/*
 * Backs the verification module's local state with ConfigurationProvider: registered flag, last
 * sync time, verification switch, saved push token and saved location. Every getter looks the
 * provider up again, so each read reflects the latest stored value rather than a snapshot. Feature
 * status comes from the core storage repository built with the given config, and RestUtils
 * rebuilds the base request on each access.
 */
package com.moengage.integrationverifier.internal.repository

import android.content.Context
import com.moe.pushlibrary.models.GeoLocation
import com.moengage.core.ConfigurationProvider
import com.moengage.core.RestUtils
import com.moengage.core.SdkConfig
import com.moengage.core.storage.RepositoryProvider
import com.moengage.core.model.BaseRequest
import com.moengage.core.model.FeatureStatus

/**
 * ConfigLocalRepository
 * Implementation using [SdkConfig]
 */
internal class ConfigLocalRepository(
    private val context: Context,
    private val config: SdkConfig
) : LocalRepository {

    override val status: FeatureStatus
        get() = RepositoryProvider.getRepository(context, config).getFeatureStatus()

    override fun setLastSyncTime(lastSyncTime: Long) {
        ConfigurationProvider.getInstance(context).saveVerificationSyncTime(lastSyncTime)
    }

    override val isEnabled: Boolean
        get() = ConfigurationProvider.getInstance(context).isVerificationEnabled()

    override val token: String?
        get() = ConfigurationProvider.getInstance(context).getPushToken()

    override fun setRegistered(registered: Boolean) {
        ConfigurationProvider.getInstance(context).setVerificationRegistered(registered)
    }

    override val lastSyncTime: Long
        get() = ConfigurationProvider.getInstance(context).getVerificationSyncTime()

    override val baseRequest: BaseRequest
        get() = RestUtils.getBaseRequest(context)

    /**
     * Nullable; VerificationRepository substitutes 0.0, 0.0 when no location is saved.
     */
    override val geoLocation: GeoLocation?
        get() = ConfigurationProvider.getInstance(context).getSavedLocation()
}
