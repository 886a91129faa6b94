/*
 * Applies the saved theme and creates notification channels when the application starts.
 */
package com.example.shum1lov

import android.app.Application

class ShumLineApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ThemeManager.applySavedTheme(this)
        PushManager.ensureNotificationChannels(this)
    }
}
