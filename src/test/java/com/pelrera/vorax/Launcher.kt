package com.pelrera.vorax

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Relay

/**
 * The start, left out of the plain test run: MainActivity with the launch extras server
 * (127.0.0.1 unless given), autoplay and online from -D properties, run for -Dseconds (6) in
 * 16 ms steps, its screen written to target/vorax.png. Starts the stand-in relay here when none
 * answers on 127.0.0.1:7777.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        if (runCatching { Socket("127.0.0.1", ServerConfig.gamePort).close() }.isFailure) Relay.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("server", System.getProperty("server", "127.0.0.1"))
            .putExtra("autoplay", System.getProperty("autoplay").toBoolean())
            .putExtra("online", System.getProperty("online").toBoolean())
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat((System.getProperty("seconds", "6").toDouble() * 1000 / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
        }
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/vorax.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/vorax.png")
        controller.pause().stop().destroy()
    }
}
