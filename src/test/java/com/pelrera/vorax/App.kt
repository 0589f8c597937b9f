package com.pelrera.vorax

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Relay

/** MainActivity against the stand-in relay on 127.0.0.1, driven as a player would. */
class App(vararg extras: Pair<String, Boolean>) {
    val relay = Relay.start()
    val controller = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("server", "127.0.0.1")
            .apply { extras.forEach { (k, v) -> putExtra(k, v) } }).setup()
    val activity: MainActivity get() = controller.get()
    val game get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView

    /** Runs the game loop for [seconds] of clock time, then draws a frame. */
    fun run(seconds: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))
        game.draw(Canvas(Bitmap.createBitmap(game.width, game.height, Bitmap.Config.ARGB_8888)))
    }

    /** Runs the loop frame by frame, for at most [seconds] of clock time, until [done]. */
    fun runUntil(seconds: Double = 10.0, done: () -> Boolean) {
        var left = seconds
        while (!done()) {
            check(left > 0) { "never happened" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            left -= 0.016
        }
        run(0.0)
    }

    /** Runs the loop in real time until [done], so that network threads keep pace. */
    fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            run(0.016)
            Thread.sleep(16)
        }
    }

    fun press(label: String) {
        val b = game.buttons().first { it.label == label }
        tap(b.rect.centerX(), b.rect.centerY())
    }

    fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Sends [lines] to the relay on a connection of its own and returns its first answer. */
    fun ask(vararg lines: String): String = java.net.Socket("127.0.0.1", ServerConfig.gamePort).use {
        it.getOutputStream().write(lines.joinToString("") { l -> "$l\n" }.toByteArray())
        it.getInputStream().bufferedReader().readLine()
    }

    fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    fun close() {
        controller.pause().stop().destroy()
    }
}
