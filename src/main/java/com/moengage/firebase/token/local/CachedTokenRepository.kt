/*
 * Wraps another LocalTokenRepository and forwards status, token reads and writes, and the enabled
 * flag to it unchanged, adding no behaviour of its own.
 */
package com.moengage.firebase.token.local

import com.moengage.core.model.FeatureStatus

internal class CachedTokenRepository(
    private val localRepository: LocalTokenRepository,
) : LocalTokenRepository {

    override fun getStatus(): FeatureStatus {
        return localRepository.getStatus()
    }

    override fun saveToken(token: String) {
        localRepository.saveToken(token)
    }

    override fun getToken(): String? {
        return localRepository.getToken()
    }

    override val isEnabled: Boolean
        get() = localRepository.isEnabled
}
