package com.garlerex.connector.sdk.model.user

import com.garlerex.connector.sdk.model.source.SourceRef

/** The information the server keeps for a user. */
class UserInformation(
    val accessToken: String,
    val partnerUserId: String?,
    val height: Int?,
    val weight: Double?,
    val birthdate: String?,
    val gender: Gender?,
    val postalCode: String?,
    val connectedSources: List<SourceRef>
)
