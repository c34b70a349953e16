/*
 * Receives a deep-link URI from the launching or re-delivered intent, passes it with this activity
 * to SchemeDispatcher.dispatch, logs whether the result is Success or Error, then finishes at
 * once. Its finish override turns off the close animation, so the activity leaves no visible
 * trace.
 */
package com.xd.sdk.core.scheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.xd.sdk.common.utils.XDLogger

/**
 * Scheme Dispatcher Activity.
 *
 * The "proxy" entry point for deep links: hands the incoming URI to
 * [SchemeDispatcher] and finishes without a transition.
 */
class SchemeDispatcherActivity : Activity() {

    companion object {
        private const val TAG = "SchemeDispatcherActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Updates getIntent so that later reads see this URI rather than the first one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data
        // With no data URI nothing is dispatched, but the activity still finishes.
        if (uri == null) {
            XDLogger.w("$TAG handleIntent: uri is null, finishing activity")
            finish()
            return
        }

        XDLogger.i("$TAG handleIntent uri: $uri")

        when (val result = SchemeDispatcher.dispatch(this, uri)) {
            is SchemeResult.Success -> {
                XDLogger.i("$TAG scheme handled successfully")
            }
            is SchemeResult.Error -> {
                XDLogger.w("$TAG scheme handle error: code=${result.code}, message=${result.message}")
            }
        }

        finish()
    }

    override fun finish() {
        // On API 34 and up, overrideActivityTransition is used; zero enter and exit animations
        // mean no close animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                0,
                0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        super.finish()
    }
}
