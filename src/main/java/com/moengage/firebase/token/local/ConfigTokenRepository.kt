/*
 * Stores and reads the push token through ConfigurationProvider and takes the FCM registration
 * flag from it. Feature status comes from the core storage repository built from the given
 * SdkConfig.
 */
package com.moengage.firebase.token.local

import android.content.Context
import com.moengage.core.ConfigurationProvider
import com.moengage.core.SdkConfig
import com.moengage.core.storage.RepositoryProvider
import com.moengage.core.model.FeatureStatus

/**
 * ConfigTokenRepository
 * implementation of [LocalTokenRepository] which uses sdk config for saving the
 * token in local storage.
 */
internal class ConfigTokenRepository(
    private val context: Context,
    private val config: SdkConfig
) : LocalTokenRepository {

    /**
     * This is the only member that uses config; the others look up ConfigurationProvider afresh on
     * each call.
     */
    override fun getStatus(): FeatureStatus =
        RepositoryProvider.getRepository(context, config).getFeatureStatus()

    override fun saveToken(token: String) {
        ConfigurationProvider.getInstance(context).savePushToken(token)
    }

    override fun getToken(): String? = ConfigurationProvider.getInstance(context).getPushToken()

    override val isEnabled: Boolean
        get() = ConfigurationProvider.getInstance(context).isFcmRegistrationEnabled()
}
