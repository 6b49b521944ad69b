package com.prirenor.starlinktracker

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.prirenor.starlinktracker.ui.theme.StarlinkTheme

class MainActivity : ComponentActivity() {
    /** Sky view target requested by the launching intent; cleared once AppRoot consumes it (null otherwise). */
    private val skyRequest = mutableStateOf<String?>(null)

    companion object {
        const val EXTRA_OPEN_SKY = "open_sky"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)               // warm: activity already running
        setIntent(intent)
        // Only a non-null extra replaces the request, so a later intent without it does not cancel
        // one still pending.
        intent.getStringExtra(EXTRA_OPEN_SKY)?.let { skyRequest.value = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)      // cold start
        // On recreation the original intent still carries the extra, so reading it again would
        // reopen a request AppRoot already consumed.
        if (savedInstanceState == null) {
            intent?.getStringExtra(EXTRA_OPEN_SKY)?.let { skyRequest.value = it }
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            StarlinkTheme {
                AppRoot(
                    targetSearch = skyRequest.value,
                    onTargetConsumed = { skyRequest.value = null },
                )
            }
        }
    }
}
