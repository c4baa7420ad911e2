package com.garlerex.connector.sdk.model.user

/** The profile data the user uploads. */
class UserProfile(
    val height: Int?,
    val weight: Double?,
    val birthdate: String?,
    val gender: String?,
    val postalCode: String? = null
)
