/*
 * Stand-in for the native VICE core (libvice_jni) behind C64Engine, which is not rebuilt here: a
 * Robolectric shadow, registered in robolectric.properties, that emulates no C64. It counts frames,
 * shows one plain colour, keeps a text screen of the keys typed, checks disk images by their size
 * and keeps the screen as the machine's state.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(C64Engine::class)
class ShadowC64Engine {
    private val keyNames = C64Engine::class.java.fields.filter { it.name.startsWith("KEY_") }
        .associate { it.getInt(null) to it.name.removePrefix("KEY_") }
    private val screen = StringBuilder("READY.\n")
    private var frames = 0
    private var ledUntil = 0
    var sound = true
        private set

    @Implementation fun initEmulator(romDir: String) = File(romDir).isDirectory

    @Implementation @Synchronized fun runFrame() { frames++ }

    @Implementation @Synchronized fun getFrameCount() = frames

    /** C64 blue, as R, G, B, A bytes of ARGB_8888. */
    @Implementation fun getVideoBuffer(buffer: ByteBuffer) {
        while (buffer.remaining() >= 4) buffer.put(byteArrayOf(0x35, 0x28, 0x79, -1))
    }

    @Implementation @Synchronized fun injectKey(keyCode: Int, pressed: Boolean) {
        val name = keyNames[keyCode] ?: return
        if (!pressed) return
        when {
            name == "RETURN" -> screen.append('\n')
            name == "DEL" -> if (screen.isNotEmpty()) screen.setLength(screen.length - 1)
            name == "SPACE" -> screen.append(' ')
            name.length == 1 -> screen.append(name)
        }
    }

    @Implementation @Synchronized fun getScreenText() = screen.toString()

    @Implementation @Synchronized fun getDriveLed() = frames < ledUntil

    @Implementation @Synchronized fun attachDisk(path: String): Boolean {
        if (!File(path).isFile) return false
        ledUntil = frames + 100
        return true
    }

    @Implementation @Synchronized fun loadDisk(path: String): Boolean {
        if (!attachDisk(path)) return false
        screen.append("LOAD\"*\",8,1\n")
        return true
    }

    @Implementation fun convertDiskImage(inPath: String, outPath: String): Boolean {
        val input = File(inPath)
        if (input.length() != 174848L && input.length() != 175531L) return false
        input.copyTo(File(outPath), overwrite = true)
        return true
    }

    @Implementation @Synchronized fun resetMachine(): Boolean {
        screen.setLength(0)
        screen.append("READY.\n")
        return true
    }

    @Implementation @Synchronized fun saveState(path: String) = runCatching { File(path).writeText(screen.toString()) }.isSuccess

    @Implementation @Synchronized fun loadState(path: String): Boolean {
        val file = File(path)
        if (!file.isFile) return false
        screen.setLength(0)
        screen.append(file.readText())
        return true
    }

    @Implementation fun setSoundEnabled(enabled: Boolean) { sound = enabled }
}
