/*
 * A value type for whether the SDK is enabled, compared by that one flag, with a parser from JSON
 * that leans towards enabled.
 */
package com.moengage.core.model

import com.moengage.core.Logger
import org.json.JSONObject

class FeatureStatus(val isSdkEnabled: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeatureStatus) return false
        if (isSdkEnabled != other.isSdkEnabled) return false
        return true
    }

    override fun hashCode(): Int {
        // Matches equals: the two equal values hash to 1 (enabled) or 0 (disabled).
        return if (isSdkEnabled) 1 else 0
    }

    override fun toString(): String {
        return "FeatureStatus(isSdkEnabled=$isSdkEnabled)"
    }

    companion object Parser {
        fun parse(json: JSONObject): FeatureStatus {
            return try {
                // A missing "isSdkEnabled" key gives true, so a status object without the key
                // keeps the SDK enabled.
                FeatureStatus(json.optBoolean("isSdkEnabled", true))
            } catch (e: Exception) {
                Logger.error("FeatureStatus fromJson() : ", e)
                FeatureStatus(true)
            }
        }
    }
}
