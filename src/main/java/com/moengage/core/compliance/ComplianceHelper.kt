/*
 * Wipes locally stored SDK data on a background task instead of the caller's thread. It clears the
 * database, preferences and cache, deletes every user attribute except the app UUID, and then
 * clears push data. DataCleaner is also run for every compliance type except GDPR. Any exception
 * is logged rather than thrown.
 */
package com.moengage.core.compliance

import android.content.Context
import com.moe.pushlibrary.providers.PushProvider
import com.moengage.core.Logger
import com.moengage.core.StorageHelper
import com.moengage.core.internal.data.DataCleaner
import com.moengage.core.internal.push.PushCleaner
import com.moengage.core.internal.type.ComplianceType
import com.moengage.core.task.SdkTask
import com.moengage.core.task.TaskExecutor

class ComplianceHelper {

    private val tag = "Core_ComplianceHelper"

    fun clearData(context: Context, complianceType: ComplianceType) {
        // The work is only queued here, so clearData returns before any data is actually removed.
        TaskExecutor.getInstance().submit(object : SdkTask {
            override fun execute() {
                Logger.info(tag + " clearData() : Clearing data")
                try {
                    val storageHelper: StorageHelper =
                        StorageHelper.getInstance(context)
                    storageHelper.clearDatabase()
                    storageHelper.clearPreferences()
                    storageHelper.clearCache()
                    // Keep the app's UUID, remove every other stored attribute.
                    context.getContentResolver().delete(
                        PushProvider.UserAttributes.getUri(context),
                        "attribute_name != ?",
                        arrayOf<String>(
                            "APP_UUID"
                        )
                    )
                    // For GDPR this step is skipped, and the push-data clearing below still runs.
                    if (complianceType != ComplianceType.GDPR) {
                        DataCleaner.getInstance(context).clearData()
                    }
                    PushCleaner.getInstance().clearPushData(context)
                } catch (e: Exception) {
                    Logger.error(tag + " clearData() : ", e)
                }
            }
        })
    }
}
