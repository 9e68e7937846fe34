// Stand-in for the MoEngage SDK's RemoteRepositoryImpl: the RemoteRepository that RepositoryProvider builds.
package com.moengage.core.internal.storage.repository.remote

class RemoteRepositoryImpl : RemoteRepository
