/*
 * Implements LocalDataSource on top of the shared preference store, using fixed keys.
 * Registration, sync time and push tokens are stored as plain values. Feature status and the user
 * session are stored as JSON strings and converted through FeatureStatus and UserSession.
 */
package com.moengage.core.storage.repository.local

import android.content.Context
import com.moengage.core.Logger
import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.repository.local.LocalDataSource
import com.moengage.core.storage.RepositoryProvider
import com.moengage.core.model.FeatureStatus
import com.moengage.core.model.RegistrationIds
import com.moengage.core.model.UserSession
import org.json.JSONObject

/**
 * Reads and writes SDK state in the shared PreferenceStore. Some methods pass
 * SdkConfig.getInstance() instead of the constructor's config, but the provider returns the same
 * cached store either way.
 */
class LocalRepository constructor(
    private val context: Context,
    private val sdkConfig: SdkConfig
) : LocalDataSource {

    private val tag = "Core_LocalRepositoryImpl"

    /**
     * A missing or empty "feature_status" means enabled. Otherwise the text is parsed, but the
     * JSONObject constructor sits outside parse's try, so malformed text throws JSONException to
     * the caller.
     */
    override fun getFeatureStatus(): FeatureStatus {

        val preferenceStore = RepositoryProvider.getPreferenceStore(context, sdkConfig)
        val featureStatus = preferenceStore.getString("feature_status", "")

        return if (featureStatus.isNullOrEmpty()) FeatureStatus(true) else
            FeatureStatus.parse(JSONObject(featureStatus))
    }


    /**
     * Returns 0 when no sync time has been stored yet.
     */
    override fun getLastSyncTime(): Long {
        return RepositoryProvider.getPreferenceStore(context, sdkConfig)
            .getLong("last_config_sync_time", 0)
    }

    override fun setRegistered(isRegistered: Boolean) {
        val sdkConfig = SdkConfig.getInstance()
        RepositoryProvider.getPreferenceStore(context, sdkConfig)
            .putBoolean("is_device_registered", isRegistered)
    }

    override fun setLastSyncTime(lastSyncTime: Long) {
        RepositoryProvider.getPreferenceStore(context, sdkConfig).putLong(
            "last_config_sync_time", lastSyncTime
        )
    }

    /**
     * After this, getUserSession returns null until saveUserSession writes a new session.
     */
    override fun clearSession() {
        RepositoryProvider.getPreferenceStore(context, sdkConfig)
            .remove("user_session")
    }

    /**
     * Returns null when nothing is stored; otherwise the stored text is passed to
     * UserSession.fromJson unchanged.
     */
    override fun getUserSession(): UserSession? {
        val sessionString =
            RepositoryProvider.getPreferenceStore(context, sdkConfig)
                .getString("user_session", null)
        return sessionString?.let { UserSession.fromJson(it) }
    }


    /**
     * Returns false until setRegistered(true) has been stored.
     */
    override fun isRegistered(): Boolean {
        val sdkConfig = SdkConfig.getInstance()
        return RepositoryProvider.getPreferenceStore(context, sdkConfig)
            .getBoolean("is_device_registered", false)
    }

    /**
     * Each token falls back to an empty string when its key is absent.
     */
    override fun getRegistrationIds(): RegistrationIds {
        val sdkConfig = SdkConfig.getInstance()

        val store = RepositoryProvider.getPreferenceStore(context, sdkConfig)

        return RegistrationIds(
            store.getString("registration_id", ""),
            store.getString("mi_push_token", ""),
        )
    }

    override fun saveUserSession(session: UserSession) {
        try {
            // If toJson returns null, nothing is written and any earlier session stays stored; an
            // exception is logged rather than thrown.
            val userSessionData = UserSession.toJson(session) ?: return

            RepositoryProvider.getPreferenceStore(context, sdkConfig)
                .putString("user_session", userSessionData.toString())
        } catch (ex: Exception) {
            Logger.error("$tag saveUserSession() : Exception: ", ex)
        }
    }
}
