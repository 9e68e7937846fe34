/*
 * Keeps one lazily created LogManager for the process. Its job is to install a single LogExecutor
 * into Logger: initialize creates the executor at most once and then hands it to Logger.
 */
package com.moengage.core.logger

import android.content.Context
import com.moengage.core.Logger
import com.moengage.core.module.Module

class LogManager private constructor() : Module {

    private val tag = "LogManager"

    private var executor: LogExecutor? = null

    companion object {

        private var instance: LogManager? = null

        @JvmStatic
        val sharedInstance: LogManager
            get() {
                if (null == instance) {
                    synchronized(LogManager::class.java) {
                        if (null == instance) {
                            instance = LogManager()
                        }
                    }
                }

                return instance as LogManager
            }
    }

    /**
     * Going to background needs no work for logging.
     */
    override fun onBackground(context: Context?): Unit = Unit

    fun initialize() {
        synchronized(LogManager::class.java) {
            if (executor == null) {
                executor = LogExecutor()
            }
            // This runs on every initialize call, so repeated calls re-install the same executor
            // instead of creating a new one.
            Logger.setLogExecutor(executor)
        }
    }
}
