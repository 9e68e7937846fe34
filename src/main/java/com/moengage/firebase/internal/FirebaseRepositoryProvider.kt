/*
 * Lazily builds one FirebaseRepository over a ConfigTokenRepository and caches it, guarding
 * creation with a private lock. The repository uses the global SdkConfig and the context from the
 * first call; later contexts are ignored.
 */
package com.moengage.firebase.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.firebase.token.local.ConfigTokenRepository
import com.moengage.firebase.internal.repository.FirebaseRepository

object FirebaseRepositoryProvider {
    private val lock = Any()
    private var repository: FirebaseRepository?=null


    fun getRepository(context: Context): FirebaseRepository {
        if (repository == null) {
            synchronized(lock) {
                if (repository == null) {
                    val sdkConfig = SdkConfig.getInstance()
                    val localRepository = ConfigTokenRepository(context, sdkConfig)
                    repository = FirebaseRepository(localRepository)
                }
            }
        }
        // It is non-null here because the locked block assigns it whenever it was missing.
        return repository as FirebaseRepository
    }
}
