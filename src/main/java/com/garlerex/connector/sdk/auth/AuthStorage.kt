/*
 * Each string value is encrypted with the password through CipherUtils on put and decrypted on
 * get.
 */
package com.garlerex.connector.sdk.auth

import android.content.Context
import android.content.SharedPreferences
import app.date.CipherUtils

/**
 * A preference file whose values are stored encrypted with [password].
 */
open class AuthStorage(context: Context, private val password: String, fileName: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * A value that no longer decrypts, for example one written under another password, reads as
     * the default, just as a missing key does.
     */
    fun getString(key: String, default: String?): String? =
        prefs.getString(key, null)?.let { CipherUtils.decrypt(it, password) } ?: default

    fun edit(): Editor = Editor(prefs.edit())

    inner class Editor(private val editor: SharedPreferences.Editor) {
        fun putString(key: String, value: String?): Editor =
            apply { editor.putString(key, value?.let { CipherUtils.encrypt(it, password) }) }

        fun remove(key: String): Editor = apply { editor.remove(key) }

        fun clear(): Editor = apply { editor.clear() }

        fun apply() = editor.apply()
    }
}
