package com.moengage.firebase.listener

import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.Logger

/**
 * This class is responsible for providing events which can be subscribed by host application to get
 * information regarding the FCM listener events.
 */
open class FirebaseEventListener {
    private val tag = "FCM_4.2.01_FirebaseEventListener"

    /**
     * Both callbacks only log by default; subclasses override what they need. TokenHandler calls
     * this on the main thread.
     */
    open fun onTokenAvailable(token: String) {
        Logger.verbose("$tag onTokenAvailable() : token: $token")
    }

    open fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
        Logger.verbose("$tag onNonMoEngageMessageReceived() : remoteMessage: $remoteMessage")
    }
}
