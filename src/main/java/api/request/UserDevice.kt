/*
 * Carries a device's two push identifiers, either of which may be null, under the annotated JSON
 * keys for Gson.
 */
package api.request

import com.google.gson.annotations.SerializedName

data class UserDevice(
    @SerializedName("fcmRegistrationId") val fcmRegistrationId: String?,
    @SerializedName("hmsPushToken") val hmsPushToken: String?,
) {

    override fun toString(): String {
        return "UserDevice(fcmRegistrationId=$fcmRegistrationId, hmsPushToken=$hmsPushToken)"
    }
}
