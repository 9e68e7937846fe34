// Stand-in for the MoEngage SDK's UserSession: a session's id and start time, kept as JSON.
package com.moengage.core.model

import com.moengage.core.Logger
import org.json.JSONObject

data class UserSession(val sessionId: String, val startTime: Long) {

    companion object {

        /**
         * Null when the text is not a session.
         */
        fun fromJson(json: String): UserSession? {
            return try {
                val jsonObject = JSONObject(json)
                UserSession(jsonObject.getString("session_id"), jsonObject.getLong("start_time"))
            } catch (e: Exception) {
                Logger.error("Core_UserSession fromJson() : ", e)
                null
            }
        }

        fun toJson(session: UserSession): JSONObject? {
            return try {
                JSONObject().put("session_id", session.sessionId).put("start_time", session.startTime)
            } catch (e: Exception) {
                Logger.error("Core_UserSession toJson() : ", e)
                null
            }
        }
    }
}
