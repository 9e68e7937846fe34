package com.moengage.core.storage.repository

import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.repository.local.LocalDataSource
import com.moengage.core.internal.storage.repository.remote.RemoteRepository

/**
 * Every LocalDataSource call is forwarded to localRepository, every RemoteRepository call to
 * remoteRepository.
 */
class CompositeRepository(
    remoteRepository: RemoteRepository,
    localRepository: LocalDataSource,
    sdkConfig: SdkConfig
) : LocalDataSource by localRepository, RemoteRepository by remoteRepository
