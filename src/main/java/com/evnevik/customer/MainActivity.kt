/*
 * Shows the Compose App() screen and drives AppUpdater: onCreate checks for updates before setting
 * content, and onResume notifies the updater and then checks again.
 */
package com.evnevik.customer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evnevik.customer.update.AppUpdater

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        // Re-check for updates when the user returns to the app
        AppUpdater.onResume(this)
        // On a fresh launch Android calls onResume right after onCreate, so this check also runs
        // at startup.
        AppUpdater.checkForUpdates(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AppUpdater.checkForUpdates(this)
        setContent {
            App()
        }
    }
}
