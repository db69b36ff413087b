/*
 * Shows a splash view with a countdown, then opens MainActivity and finishes. A main-looper
 * handler ticks once a second and lowers remainSec, which is Compose state, so SplashView redraws
 * on each tick. The skip click and the last tick both call goMain, and the jumped flag makes sure
 * MainActivity is started once. onDestroy removes any pending tick.
 */
package com.lanritec.client

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanritec.client.ui.theme.LanriTecTheme

class SplashActivity : ComponentActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starting at 2, the first tick gives 1 and the second gives 0 and calls goMain, so the splash
     * lasts about two seconds.
     */
    private var remainSec by mutableStateOf(2)
    private var jumped = false

    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            // Stops a tick that fires after a skip from counting down or rescheduling.
            if (jumped) return
            remainSec -= 1
            if (remainSec <= 0) goMain()
            else handler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContent {
            LanriTecTheme {
                SplashView(
                    remainSec = remainSec,
                    onSkipClick = { goMain() }
                )
            }
        }

        // The first tick fires one second after creation, and each later tick is scheduled by the
        // runnable itself.
        handler.postDelayed(tickRunnable, 1_000)
    }

    override fun onDestroy() {
        // Removing the callback stops a queued tick from running after the Activity is gone.
        handler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }

    private fun goMain() {
        // Guards against a skip click and the final tick both starting MainActivity.
        if (jumped) return
        jumped = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
