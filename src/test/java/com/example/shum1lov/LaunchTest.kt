/*
 * Checks app start under Robolectric: the application creates its notification channels and
 * applies the night mode, and SplashActivity chooses where to go by login state. splashDestination
 * builds the splash screen and advances the main looper by 1.5 seconds so that delayed navigation
 * can run. It returns the class name of the next started activity, or null if none was started.
 */
package com.example.shum1lov

import android.app.NotificationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.example.shum1lov.data.AuthManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appMakesChannelsAndAppliesSavedTheme() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("calls", "chats", "updates"), channels.map { it.id }.toSet())
        // The test saves no theme, and the expected mode is night.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun splashOpensLoginWhenLoggedOut() {
        assertEquals(LoginActivity::class.java.name, splashDestination())
    }

    @Test
    fun splashOpensContactsWhenLoggedIn() {
        // Any stored token counts as logged in, and it is never checked against a server here.
        AuthManager(app).saveToken("token-1")
        assertEquals(ContactsActivity::class.java.name, splashDestination())
    }

    private fun splashDestination(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }
}
