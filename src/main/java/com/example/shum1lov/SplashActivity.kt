/*
 * Shows an animated splash for a fixed 1.4 seconds, then goes to ContactsActivity if the user is
 * logged in or to LoginActivity if not, and finishes. startSplashAnimation builds four endlessly
 * repeating animators and collects them in splashAnimators. onDestroy cancels and clears them so
 * they do not keep running once the activity is gone.
 */
package com.example.shum1lov

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.data.AuthManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    /**
     * These animators repeat forever, so this list is the only way they are stopped.
     */
    private val splashAnimators = mutableListOf<ObjectAnimator>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        startSplashAnimation()

        // The delay runs on lifecycleScope, so if the activity is destroyed during the wait, no
        // navigation happens.
        lifecycleScope.launch {
            delay(1_400)
            // The login state is read after the delay, at the moment of navigation.
            val next = if (AuthManager(this@SplashActivity).isLoggedIn()) {
                Intent(this@SplashActivity, ContactsActivity::class.java)
            } else {
                Intent(this@SplashActivity, LoginActivity::class.java)
            }
            startActivity(next)
            finish()
        }
    }

    override fun onDestroy() {
        splashAnimators.forEach { it.cancel() }
        splashAnimators.clear()
        super.onDestroy()
    }

    private fun startSplashAnimation() {
        val title = findViewById<TextView>(R.id.tvSplashTitle)
        val mark = findViewById<View>(R.id.splashMark)
        val ringOne = findViewById<View>(R.id.splashRingOne)
        val ringTwo = findViewById<View>(R.id.splashRingTwo)

        // The mark pulses 0.96 → 1.08 → 0.96 over 1400 ms, so one pulse spans the whole splash
        // wait.
        splashAnimators += loopingAnimator(
            target = mark,
            durationMs = 1_400,
            delayMs = 0,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.96f, 1.08f, 0.96f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.96f, 1.08f, 0.96f)
        )
        splashAnimators += loopingAnimator(
            target = title,
            durationMs = 1_500,
            delayMs = 0,
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.72f, 1f, 0.72f)
        )
        splashAnimators += ringAnimator(ringOne, 0)
        // The second ring starts 760 ms after the first, close to half of the 1600 ms ring cycle,
        // so the two rings alternate.
        splashAnimators += ringAnimator(ringTwo, 760)

        splashAnimators.forEach { it.start() }
    }

    private fun ringAnimator(target: View, delayMs: Long): ObjectAnimator {
        // Each ring grows from 0.78 to 1.42 while fading from 0.62 to 0. RESTART then jumps
        // straight back to the small, visible state.
        return loopingAnimator(
            target = target,
            durationMs = 1_600,
            delayMs = delayMs,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.78f, 1.42f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.78f, 1.42f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.62f, 0f)
        )
    }

    private fun loopingAnimator(
        target: View,
        durationMs: Long,
        delayMs: Long,
        vararg values: PropertyValuesHolder
    ): ObjectAnimator {
        // startDelay applies only before the first run and not between repeats, so the rings keep
        // their offset.
        return ObjectAnimator.ofPropertyValuesHolder(target, *values).apply {
            duration = durationMs
            startDelay = delayMs
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
    }
}
