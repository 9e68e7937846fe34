/*
 * Combines a remote and a local repository behind both interfaces, forwarding each member to the
 * matching one. It adds two workflows that register or unregister the device with the verification
 * backend. Each workflow first checks the SDK status, then sends the request, then updates local
 * state only when the result is SUCCESS, and returns a NetworkResult tagged with its request type.
 * Exceptions are caught and turned into SOMETHING_WENT_WRONG, so callers never see a throw.
 */
package com.moengage.integrationverifier.internal.repository

import android.os.Build
import com.moe.pushlibrary.models.GeoLocation
import com.moengage.core.Logger
import com.moengage.core.Utils
import com.moengage.core.model.BaseRequest
import com.moengage.core.model.DeviceRequest
import com.moengage.core.model.FeatureStatus
import com.moengage.core.model.RegisterDeviceRequest
import com.moengage.core.rest.ApiResult
import com.moengage.integrationverifier.internal.model.NetworkResult
import com.moengage.integrationverifier.internal.model.RequestType

/**
 * VerificationRepository
 *
 * Single point of contact and encapsulation for actions taken by the
 * verification module
 * @property remoteRepository a [RemoteRepository] implementation
 * @property localRepository a [LocalRepository] implementation
 */
internal class VerificationRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository
) : RemoteRepository, LocalRepository {

    private val tag = "IntVerify_VerificationRepository"

    override val status: FeatureStatus
        get() = localRepository.status

    override fun setLastSyncTime(lastSyncTime: Long) {
        localRepository.setLastSyncTime(lastSyncTime)
    }

    override val isEnabled: Boolean
        get() = localRepository.isEnabled

    override fun unregisterDevice(request: DeviceRequest): ApiResult {
        return remoteRepository.unregisterDevice(request)
    }

    override fun registerDevice(request: RegisterDeviceRequest): ApiResult {
        return remoteRepository.registerDevice(request)
    }

    override val token: String?
        get() = localRepository.token

    override fun setRegistered(registered: Boolean) {
        localRepository.setRegistered(registered)
    }

    override val lastSyncTime: Long
        get() = localRepository.lastSyncTime
    override val baseRequest: BaseRequest
        get() = localRepository.baseRequest
    override val geoLocation: GeoLocation?
        get() = localRepository.geoLocation

    fun registerDeviceAndRecord(): NetworkResult = try {

        // A disabled SDK yields SOMETHING_WENT_WRONG without any network call or local change.
        if (status.isSdkEnabled.not()) {
            Logger.verbose("$tag registerDevice() : SDK disabled")
            NetworkResult(
                requestType = RequestType.REGISTER_DEVICE,
                ApiResult.SOMETHING_WENT_WRONG
            )
        } else {
            // A missing saved location is sent as 0.0, 0.0; the token is passed as stored, even
            // when it is null.
            val request = RegisterDeviceRequest(
                baseRequest,
                geoLocation ?: GeoLocation(0.0, 0.0),
                Build.MANUFACTURER,
                token,
                Build.MODEL
            )
            // Blocks on the network call through the remote repository.
            val result = registerDevice(request)
            // if response is positive then record on device state,
            // record moe call time stamp
            if (result === ApiResult.SUCCESS) {
                setRegistered(true)
                setLastSyncTime(Utils.getCurrentTimeMillis())
            }
            NetworkResult(
                requestType = RequestType.REGISTER_DEVICE,
                result
            )
        }
    } catch (e: Exception) {
        // Catches failures from building the request, from the network call and from the local
        // writes alike.
        Logger.error("$tag registerDevice() : ", e)
        NetworkResult(
            requestType = RequestType.REGISTER_DEVICE,
            apiResult = ApiResult.SOMETHING_WENT_WRONG
        )
    }

    fun unregisterDeviceAndRecord(): NetworkResult {
        return try {
            if (status.isSdkEnabled.not()) {
                Logger.verbose("$tag unregisterDevice() : SDK disabled")
                NetworkResult(
                    requestType = RequestType.UNREGISTER_DEVICE,
                    apiResult = ApiResult.SOMETHING_WENT_WRONG
                )
            } else {
                val result = unregisterDevice(
                    DeviceRequest(
                        baseRequest
                    )
                )
                // On success the device is marked unregistered and the sync time is reset to 0, so
                // lastSyncTime reads 0 afterwards.
                if (result === ApiResult.SUCCESS) {
                    // response positive clear state
                    // reset the last sync time.
                    setRegistered(false)
                    setLastSyncTime(0)
                }
                NetworkResult(
                    requestType = RequestType.UNREGISTER_DEVICE,
                    result
                )
            }
        } catch (e: Exception) {
            // Logged as a warning here, whereas registration failures are logged as errors; both
            // return the same result.
            Logger.warn("$tag unregisterDevice() : ", e)
            NetworkResult(
                requestType = RequestType.UNREGISTER_DEVICE,
                apiResult = ApiResult.SOMETHING_WENT_WRONG
            )
        }
    }
}
