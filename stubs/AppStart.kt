/*
 * The start: runs MainActivity in Robolectric, its host, for -Dapp.seconds seconds (default 60),
 * so that the watch's HTTP calls reach it on port 8888. Saves target/screenshot.png of the window.
 * Not named *Test, so `mvn test` skips it: mvn -q test -Dtest=AppStart -Dapp.seconds=60
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("app.seconds") ?: "60").toLong()
        var shot = false
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!shot) {
                Thread.sleep(500)
                shadowOf(Looper.getMainLooper()).idle()
                val root = controller.get().window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shot = true
            }
            Thread.sleep(20)
        }
        controller.pause().stop().destroy()
    }
}
