// Stand-in for the MoEngage SDK's RegistrationIds: the push tokens the device is registered with.
package com.moengage.core.model

data class RegistrationIds(val pushToken: String?, val miPushToken: String?)
