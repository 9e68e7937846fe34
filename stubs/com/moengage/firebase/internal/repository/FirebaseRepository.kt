// Stand-in for the MoEngage SDK's FirebaseRepository: the push module's repository, on its local token repository.
package com.moengage.firebase.internal.repository

import com.moengage.firebase.token.local.LocalTokenRepository

class FirebaseRepository(localRepository: LocalTokenRepository) : LocalTokenRepository by localRepository
