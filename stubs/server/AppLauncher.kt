// The host's part of the local start command, not part of the app: starts the server stand-in,
// launches the app through its launcher intent under Robolectric, follows each screen that the app
// starts, and prints the screen reached with its visible texts. Run it with the README's start command.
package stubs.server

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val server = StubServer()
        val baseUrl = server.start()
        System.setProperty("shumline.server.germany", baseUrl)
        System.setProperty("shumline.server.home", baseUrl)
        println("Server stand-in: $baseUrl")
        try {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity = Robolectric.buildActivity(
                Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher
            ).setup().get()
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                val next: Intent = shadowOf(activity).nextStartedActivity ?: break
                activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next
                ).setup().get()
            }
            println("Screen: ${activity.javaClass.simpleName}")
            visibleTexts(activity.window.decorView).forEach { println("  $it") }
        } finally {
            server.shutdown()
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
