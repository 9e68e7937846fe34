/*
 * Obtains an FCM push token and passes it to TokenHandler, and forwards non-MoEngage messages to
 * registered listeners. There are two token paths. With a configured sender id, a background task
 * calls the blocking getToken. Otherwise the asynchronous FirebaseInstanceId.instanceId task is
 * used. On a failed task, an empty token or an exception, a retry is scheduled that calls
 * getPushToken again after retryInterval seconds. onBackground shuts the retry scheduler down, and
 * no new retry is scheduled while the app is in background.
 */
package com.moengage.firebase.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.RemoteMessage
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.Logger
import com.moengage.core.MoEConstants
import com.moengage.core.ModuleRegistry
import com.moengage.core.SdkConfig
import com.moengage.core.Utils
import com.moengage.core.module.Module
import com.moengage.core.task.SdkTask
import com.moengage.core.task.TaskExecutor
import com.moengage.firebase.manager.FcmListeners
import com.moengage.firebase.listener.FirebaseEventListener
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * There is one instance per process, created through getInstance; the instance registers itself
 * with ModuleRegistry when it is constructed.
 */
class FcmController private constructor() : Module {

    private val tag = "FCM_4.2.01_FcmController"

    /**
     * shutdownNow cancels any pending retry. The next scheduled retry builds a fresh executor
     * because this one then reports isShutdown.
     */
    override fun onBackground(context: Context) {
        try {
            Logger.info("$tag goingToBackground() : Will shutdown scheduler.")
            if (retryExecutor != null && retryExecutor?.isShutdown == false) {
                retryExecutor?.shutdownNow()
            }
        } catch (e: Exception) {
            Logger.error("$tag goingToBackground() : ", e)
        }
    }

    /**
     * This runs before retryExecutor's initializer because of declaration order, so the registry
     * receives this instance before construction has finished.
     */
    init {
        ModuleRegistry.getInstance().register(this)
    }

    private var retryExecutor: ScheduledExecutorService? = null

    companion object {

        private var instance: FcmController? = null

        fun getInstance(): FcmController {
            if (instance == null) {
                synchronized(FcmController::class.java) {
                    if (instance == null) {
                        instance = FcmController()
                    }
                }
            }

            return instance as FcmController
        }
    }

    /**
     * Nothing happens unless shouldRegister passes. Each retry re-enters here, so the config and
     * repository checks are evaluated again on every attempt.
     */
    fun getPushToken(context: Context) {
        try {
            Logger.info("$tag getPushToken() : Will try to register for push.")

            if (!shouldRegister(context)) {
                return
            }

            val fcmConfig = SdkConfig.getInstance().pushConfig.fcmConfig
            // A non-empty sender id selects the explicit getToken path.
            // FirebaseInstanceId.getToken blocks, so that path runs on TaskExecutor instead of on
            // the caller's thread.
            if (!Utils.isNullOrEmpty(fcmConfig.senderId)) {
                Logger.info(
                    "$tag getPushToken() : Sender-id is set by the client, will use it for push token registration."
                )
                TaskExecutor.getInstance().submit(object : SdkTask {
                    override fun execute() {
                        processPushToken(context)
                    }
                })
            } else {
                Logger.info("$tag getPushToken() : Regular app registration.")
                val firebaseInstanceId = FirebaseInstanceId.getInstance()
                val task: Task<InstanceIdResult> = firebaseInstanceId.instanceId
                // The listener runs once the instance-id task completes. A failed task, a null or
                // empty token and any exception all lead to the same retry.
                task.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        try {
                            if (!task.isSuccessful) {
                                Logger.error(
                                    "$tag onComplete() : Task<InstanceIdResult> failed. ",
                                    task.exception
                                )
                                scheduleTokenRegistrationRetry(context)
                                return
                            }

                            // A null result gives a null token, which the empty check below treats
                            // as a failure.
                            val token = task.result?.token

                            if (Utils.isNullOrEmpty(token)) {
                                scheduleTokenRegistrationRetry(context)
                                return
                            }

                            TokenHandler.processToken(
                                context,
                                token,
                                MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE
                            )
                        } catch (e: Exception) {
                            Logger.error("$tag onComplete() : ", e)
                            scheduleTokenRegistrationRetry(context)
                        }
                    }
                })
            }
        } catch (e: Exception) {
            Logger.error("$tag getPushToken() : ", e)
        }
    }

    /**
     * A blank or null token is only logged and dropped here, with no retry, unlike the failures in
     * getPushToken.
     */
    fun onNewToken(context: Context, token: String?) {
        try {
            if (!shouldRegister(context)) {
                Logger.info("$tag onNewToken() : Ignoring token as MoEngage is not registering for push")
                return
            }

            if (token == null || token.isBlank()) {
                Logger.info("$tag onNewToken() : Generated token is empty, returning")
                return
            }

            TokenHandler.processToken(
                context,
                token,
                MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE
            )
        } catch (e: Exception) {
            Logger.error("$tag onNewToken() : ", e)
        }
    }

    /**
     * Listeners are run later on the main looper, while the optional nonMoEngageHandler is called
     * immediately on the caller's thread. Nothing enforces an order between the two.
     */
    fun onNonMoEngagePushReceived(context: Context, message: RemoteMessage) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                try {
                    val listeners = FcmListeners.getInstance().eventListeners
                    for (listener: FirebaseEventListener in listeners) {
                        // Each listener has its own try, so one listener throwing does not stop
                        // the rest from receiving the message.
                        try {
                            listener.onNonMoEngageMessageReceived(message)
                        } catch (e: Exception) {
                            Logger.error(
                                "$tag onNonMoEngagePushReceived() : ",
                                e
                            )
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("$tag onNonMoEngagePushReceived() : ", e)
                }
            }
        })
        val handler = FcmListeners.getInstance().nonMoEngageHandler
        if (handler != null) {
            handler.onNonMoEngagePushReceived(context, message)
        }
    }

    private fun scheduleTokenRegistrationRetry(context: Context) {
        // No retry is scheduled while in background. A later foreground call to getPushToken is
        // needed to try again.
        if (MoEHelper.isAppInBackground()) {
            return
        }

        Logger.info("$tag scheduleTokenRegistrationRetry() : Will schedule token registration retry.")
        // A shut-down executor rejects new tasks, so a new single-thread scheduler replaces a
        // missing or shut-down one.
        if (retryExecutor == null || retryExecutor!!.isShutdown) {
            retryExecutor = Executors.newScheduledThreadPool(1)
        }

        val retryTask = Runnable {
            Logger.info("$tag run() : Will try attempt to register for token.")
            getPushToken(context)
        }

        // The delay is counted in seconds; for example, a retryInterval of 20 makes getPushToken
        // run about 20 seconds later on the scheduler thread.
        retryExecutor?.schedule(
            retryTask,
            SdkConfig.getInstance().pushConfig.retryInterval,
            TimeUnit.SECONDS
        )
    }

    private fun processPushToken(context: Context) {
        try {
            //should be called from within an asynchronous task.
            val senderId = SdkConfig.getInstance().pushConfig.fcmConfig.senderId
            // A null sender id leaves token null, which the empty check then handles by scheduling
            // a retry.
            val token = senderId?.let {
                FirebaseInstanceId.getInstance()
                    .getToken(it, "FCM")
            }
            if (Utils.isNullOrEmpty(token)) {
                Logger.info(
                    "$tag processPushTokenForSenderId() : Empty token returned. Scheduling a retry."
                )
                scheduleTokenRegistrationRetry(context)
                return
            }

            Logger.info("$tag processPushTokenForSenderId() : Token: $token")

            TokenHandler.processToken(
                context,
                token,
                MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE
            )
        } catch (e: Exception) {
            Logger.error("$tag processPushTokenForSenderId() : ", e)
            scheduleTokenRegistrationRetry(context)
        }
    }

    /**
     * Both the configured FCM flag and the Firebase repository's isEnabled must be true for any
     * registration or token handling to go ahead.
     */
    private fun shouldRegister(context: Context): Boolean {
        val fcmConfig = SdkConfig.getInstance().pushConfig.fcmConfig
        return fcmConfig.isEnabled() && FirebaseRepositoryProvider.getRepository(context)
            .isEnabled
    }
}
