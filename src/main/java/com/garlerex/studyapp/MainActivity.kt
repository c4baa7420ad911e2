/*
 * When the Flutter activity is created, checks whether the health app is installed and its service
 * is reachable, and only logs the outcome.
 */
package com.garlerex.studyapp

import android.os.Bundle
import android.util.Log
import health.connector.SHealthConnector
import io.flutter.embedding.android.FlutterActivity
import renbefen.DataTypeProvider

class MainActivity : FlutterActivity() {
    private fun checkSHealth() {
        val sHealthConnector = SHealthConnector(this, DataTypeProvider.all())

        val sHealthInstalled =  sHealthConnector.isSamsungHealthInstalled()

        // Because && short-circuits, the service is queried only once installation is confirmed;
        // nothing is logged otherwise.
        if (sHealthInstalled && sHealthConnector.isServiceAvailable(SHealthConnector.ServiceType.SAMSUNG))  {
            Log.i("MainActivity", "SHealth is active.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkSHealth()
    }
}
