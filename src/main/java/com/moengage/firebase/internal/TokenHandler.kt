/*
 * Takes a push token reported by a messaging provider, tells token listeners about it, and saves
 * it only when it differs from the stored one. processToken is the entry point. It drops blank
 * tokens and does nothing while the SDK is disabled. Under a shared lock it then strips the
 * prefix, notifies listeners, compares against the repository's saved token and, on change, saves
 * it, informs the device manager and tracks the registration source.
 */
package com.moengage.firebase.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.Logger
import com.moengage.core.MoEDispatcher
import com.moengage.core.PayloadBuilder
import com.moengage.core.Utils
import com.moengage.firebase.manager.FcmListeners
import com.moengage.push.PushManager
import org.json.JSONObject

internal object TokenHandler {
    private const val TAG = "FCM_4.2.01_TokenHandler"

    /**
     * Guards the read-compare-save sequence in processToken so two concurrent calls cannot both
     * see the old token and both save and track it.
     */
    private val lock = Any()

    /**
     * This method is responsible for updating and registering the push token
     *
     * @param context [Context] of the current execution
     * @param pushToken Token that has been synced by the provider.
     * @param pushRegisteredBy Service that synced the token.
     */
    fun processToken(context: Context, pushToken: String?, pushRegisteredBy: String) {
        if (pushToken == null || pushToken.trim().isEmpty()) {
            return
        }
        if (!FirebaseRepositoryProvider.getRepository(context).getStatus().isSdkEnabled) {
            Logger.verbose("$TAG processToken() : SDK disabled")
            return
        }
        Logger.verbose("$TAG processToken() : Will try to process push token. Token: $pushToken registered by: $pushRegisteredBy")
        try {
            synchronized(lock) {
                val newToken = stripIdPrefix(pushToken)
                // Listeners are notified on every call, even when the token is unchanged and
                // nothing gets saved.
                notifyTokenListeners(newToken)
                val repository = FirebaseRepositoryProvider.getRepository(context)
                val savedToken = repository.getToken()
                // True only for a non-empty new token when nothing is saved or the saved value
                // differs; e.g. saved "abc" with new "abc" gives false, while saved null gives
                // true.
                val isTokenChanged = isTokenChanged(newToken, savedToken)

                if (isTokenChanged) {
                    repository.saveToken(newToken)
                    MoEDispatcher.getInstance(context).getDeviceManager().onPushTokenChanged(context)
                    trackRegistration(pushRegisteredBy, context) // Track registration status
                }
                Logger.verbose("$TAG processToken() oldId: = $savedToken token = $newToken --updating[true/false]: $isTokenChanged")
            }
        } catch (e: Exception) {
            Logger.error("$TAG processToken() : Exception ", e)
        }
    }

    private fun notifyTokenListeners(pushToken: String) {
        PushManager.getInstance().notifyTokenAvailable(pushToken)
        // The push manager is told synchronously, but FirebaseEventListener callbacks are posted
        // to run on the main thread, possibly after processToken has returned.
        Handler(Looper.getMainLooper()).post(TokenNotifier(pushToken))
    }

    private fun stripIdPrefix(pushToken: String): String {
        // Strip the prefix.
        var token = pushToken
        // Tokens starting with the marker are cut with substring(7); any other token is returned
        // unchanged.
        if (!Utils.isNullOrEmpty(token) && token.startsWith("|ID|")) {
            token = token.substring(7)
        }
        return token
    }

    private fun isTokenChanged(newToken: String, savedToken: String?): Boolean {
        return !Utils.isNullOrEmpty(newToken) && (Utils.isNullOrEmpty(savedToken) || newToken != savedToken)
    }

    private fun trackDeviceAttribute(context: Context, source: String) {
        try {
            val attributeJson = JSONObject()
            attributeJson.put(
                "moe_p_reg",
                source
            ) // Tracking registration source as moe_p_reg
            // attribute
            MoEDispatcher.getInstance(context)
                .trackDeviceAttribute(attributeJson)
        } catch (e: Exception) {
            Logger.error(TAG + " trackDeviceAttributeForRegistration() : ", e)
        }
    }

    /**
     * Runs only on a token change: it sends a non-interactive TOKEN_EVENT carrying the source,
     * then records the same source as the moe_p_reg device attribute.
     */
    private fun trackRegistration(source: String, context: Context) {
        val builder = PayloadBuilder()
        builder.putAttrString("registered_by", source)
        builder.setNonInteractive()

        MoEHelper.getInstance(context)
            .trackEvent("TOKEN_EVENT", builder)
        trackDeviceAttribute(context, source) // Tracking the registration source
    }

    private class TokenNotifier(private val token: String) : Runnable {

        override fun run() {
            try {
                for (listener in FcmListeners.getInstance().getEventListeners()) {
                    // Each listener has its own try, so one throwing listener does not stop the
                    // rest from being told.
                    try {
                        listener.onTokenAvailable(token)
                    } catch (e: Exception) {
                        Logger.error("$TAG notifyListeners() : ", e)
                    }
                }
            } catch (e: Exception) {
                Logger.error("$TAG notifyListeners() : ", e)
            }
        }
    }

}
