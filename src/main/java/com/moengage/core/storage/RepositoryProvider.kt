/*
 * Lazily creates one CompositeRepository and one PreferenceStore and caches them for the process.
 * Both use double-checked locking on the same class monitor. Only the context and config from the
 * first call to each getter are used; arguments on later calls are ignored.
 */
package com.moengage.core.storage

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.storage.preferences.PreferenceStore
import com.moengage.core.storage.repository.CompositeRepository
import com.moengage.core.storage.repository.local.LocalRepository
import com.moengage.core.internal.storage.repository.remote.RemoteRepositoryImpl

object RepositoryProvider {

    private var repository: CompositeRepository? = null
    private var preferenceStore: PreferenceStore? = null

    fun getRepository(context: Context, config: SdkConfig): CompositeRepository {
        if (repository == null) {
            synchronized(RepositoryProvider::class.java) {
                if (repository == null) {
                    val localDataSource = LocalRepository(context, config)
                    val remoteDataSource = RemoteRepositoryImpl()
                    // Local reads and writes go to the preference-backed LocalRepository, and
                    // remote calls go to RemoteRepositoryImpl.
                    repository = CompositeRepository(remoteDataSource, localDataSource, config)
                }
            }
        }
        // It is non-null here because the block above assigned it if it was missing.
        return repository!!
    }

    fun getPreferenceStore(context: Context, config: SdkConfig): PreferenceStore {
        if (preferenceStore == null) {
            synchronized(RepositoryProvider::class.java) {
                if (preferenceStore == null) {
                    // Every later caller gets this same instance, even if it passes a different
                    // context or config.
                    preferenceStore = PreferenceStore(context, config)
                }
            }
        }
        return preferenceStore!!
    }
}
