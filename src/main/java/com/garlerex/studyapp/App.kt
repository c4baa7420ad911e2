/*
 * Supplies WorkManager with its configuration through the Application class, so WorkManager logs
 * only at ERROR level.
 */
package com.garlerex.studyapp

import android.util.Log
import androidx.work.Configuration
import io.flutter.app.FlutterApplication

class App : FlutterApplication(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(Log.ERROR)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
    }
}
