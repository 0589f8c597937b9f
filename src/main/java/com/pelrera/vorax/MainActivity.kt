/*
 * Shows a GameView full-screen as the activity's only content and keeps the screen on. Launch
 * extras choose the server, autoplay and online mode before the view is built. Key presses reach
 * the game first, and resuming tells the game it is back from the background.
 */
package com.pelrera.vorax

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

class MainActivity : Activity() {
    private lateinit var game: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Lets the game draw behind the system bars instead of being inset by them.
        window.setDecorFitsSystemWindows(false)
        // Launch extras: server override, autoplay and online mode.
        intent.getStringExtra("server")?.let { ServerConfig.override = it }
        game = GameView(this, autoplay = intent.getBooleanExtra("autoplay", false), online = intent.getBooleanExtra("online", false))
        setContentView(game)
        // Runs later on the decor view's queue; if no insets controller exists yet, goFullscreen
        // returns and the next focus gain retries it.
        window.decorView.post { goFullscreen() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A true result from the game consumes the key, so the activity's default handling, such
        // as Back, is skipped.
        if (game.onKeyDown(keyCode, event)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        game.onResumeFromBackground()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) goFullscreen()
    }

    private fun goFullscreen() {
        val controller = window.decorView.windowInsetsController ?: return
        controller.hide(WindowInsets.Type.systemBars())
        // A swipe shows the bars only briefly, and they hide again without the app doing anything.
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
