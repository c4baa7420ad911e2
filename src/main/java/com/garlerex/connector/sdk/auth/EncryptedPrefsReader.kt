package com.garlerex.connector.sdk.auth

import android.content.Context

/**
 * The older encrypted preference file, read (and cleared) when its session is moved to [AuthStorage].
 */
class EncryptedPrefsReader(context: Context, fileName: String, password: String) :
    AuthStorage(context, password, fileName)
