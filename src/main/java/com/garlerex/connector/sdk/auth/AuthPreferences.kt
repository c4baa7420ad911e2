/*
 * Wraps one private SharedPreferences file in static getters and setters. initialize, or its alias
 * init, must run first, because every access goes through prefs, which throws until then. Writes
 * use apply, so they are committed asynchronously.
 */
package com.garlerex.connector.sdk.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * A plain preference store for the connector's settings and sync state.
 */
object AuthPreferences {

    private const val NAME = "connector_auth_preferences"

    private var preferences: SharedPreferences? = null

    private val prefs: SharedPreferences
        get() = preferences ?: throw IllegalStateException("AuthPreferences is not initialized")

    @JvmStatic
    fun initialize(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun init(context: Context) = initialize(context)

    /**
     * Only Long and String defaults are handled, and the default's runtime type picks the getter,
     * so get(key, 5) with an Int default throws IllegalArgumentException.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = when (default) {
        is Long -> prefs.getLong(key, default)
        is String -> prefs.getString(key, default)
        else -> throw IllegalArgumentException("Unsupported preference type for $key")
    } as T

    @JvmStatic
    fun <T> put(key: String, value: T) = prefs.edit().apply {
        when (value) {
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
    }.apply()

    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /** Stores every entry of [values] (a session's preferences). */
    @JvmStatic
    fun store(values: Map<String, String?>) = prefs.edit().apply {
        // A null value passed to putString removes that key, as SharedPreferences defines.
        values.forEach { (key, value) -> putString(key, value) }
    }.apply()
}
