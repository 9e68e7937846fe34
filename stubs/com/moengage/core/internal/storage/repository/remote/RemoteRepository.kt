// Stand-in for the MoEngage SDK's RemoteRepository: the server side of CompositeRepository, of which the tree calls nothing.
package com.moengage.core.internal.storage.repository.remote

interface RemoteRepository
