package com.example.domino

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host (README: "Start the app"): Robolectric creates, starts and resumes
 * MainActivity against the server named by -Ddomino.host/-Ddomino.port, lets it run
 * -Ddomino.seconds (8), prints the texts on screen and saves a PNG at -Ddomino.png.
 * Not a test: surefire runs it only when asked by name (-Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class RunApp {
    @Test
    fun run() {
        val activity = Ui.start().get()
        Ui.run(1000L * (System.getProperty("domino.seconds") ?: "8").toLong())
        if (System.getProperty("domino.menu") != null) Ui.click(activity, "Меню")
        println("=== Музыка: ${ShadowAudioTrackShorts.written} сэмплов в AudioTrack ===")
        println("=== На экране (сервер ${SERVER_HOST}:${SERVER_PORT}) ===")
        Ui.texts(activity).forEach { println(it) }
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File(System.getProperty("domino.png") ?: "target/screenshots/app.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Снимок экрана: ${out.absolutePath} (${decor.width}x${decor.height}) ===")
    }
}
