/*
 * Gender constants with their text values; fromValue matches text ignoring case and gives null for
 * null or unknown text.
 */
package com.garlerex.connector.sdk.model.user

enum class Gender(val value: String) {
    MALE("male"),
    FEMALE("female"),
    DIVERSE("diverse");

    companion object {
        fun fromValue(value: String?): Gender? = values().firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
