package de.ixdara.schwertundmagieonpebblecompanionapp

import java.nio.ByteBuffer

/**
 * Kotlin JNI wrapper around the VICE C64 core.
 */
class C64Engine {

    // ------------------------------------------------------------------ lifecycle

    /** Initialise the emulator with the ROMs in [romDir]. */
    external fun initEmulator(romDir: String): Boolean

    /** Run one frame of the emulation. */
    external fun runFrame()

    /**
     * Get the current frame buffer filled into [buffer].
     * [buffer] must be a direct ByteBuffer of at least 320*200*4 bytes.
     */
    external fun getVideoBuffer(buffer: ByteBuffer)

    /** Get current frame count. */
    external fun getFrameCount(): Int

    // ------------------------------------------------------------------ keyboard

    /**
     * Inject a key event.
     * [keyCode] encoding: (C64 keyboard row << 8) | C64 keyboard column
     * [pressed] true = key down, false = key up
     */
    external fun injectKey(keyCode: Int, pressed: Boolean)

    // ------------------------------------------------------------------ disk / tape

    /** Attach a disk image. */
    external fun attachDisk(path: String): Boolean

    /** Load a disk image from [path]. */
    external fun loadDisk(path: String): Boolean

    /** Return the text currently shown on the C64 screen. */
    external fun getScreenText(): String

    /** Return the state of the drive LED. */
    external fun getDriveLed(): Boolean

    /**
     * Convert a disk image.
     * @param inPath  input path
     * @param outPath output path
     * Returns true on success.
     */
    external fun convertDiskImage(inPath: String, outPath: String): Boolean

    /** Reset the machine. */
    external fun resetMachine(): Boolean

    // ------------------------------------------------------------------ state

    /** Save C64 machine state to [path]. */
    external fun saveState(path: String): Boolean

    /** Load C64 machine state from [path]. */
    external fun loadState(path: String): Boolean

    // ------------------------------------------------------------------ sound

    /** Enable or disable audio output. */
    external fun setSoundEnabled(enabled: Boolean)
    // ------------------------------------------------------------------ key code constants

    // Key codes: (matrix row << 8) | matrix column
    companion object {
        // Runs when C64Engine is first initialised, so the native library is loaded before any
        // external call; if it can't be found, UnsatisfiedLinkError is thrown.
        init {
            System.loadLibrary("vice_jni")
        }

        // Row 0 has a high byte of 0, so each code equals its column. For example, KEY_F7 is row
        // 0, column 3.
        const val KEY_DEL     = 0x0000
        const val KEY_RETURN  = 0x0001
        const val KEY_CUR_LR  = 0x0002
        const val KEY_F7      = 0x0003
        const val KEY_F1      = 0x0004
        const val KEY_F3      = 0x0005
        const val KEY_F5      = 0x0006
        const val KEY_CUR_UD  = 0x0007

        const val KEY_3       = 0x0100   // row 1, col 0
        const val KEY_W       = 0x0101   // row 1, col 1
        const val KEY_A       = 0x0102   // row 1, col 2
        const val KEY_4       = 0x0103   // row 1, col 3
        const val KEY_Z       = 0x0104   // row 1, col 4
        const val KEY_S       = 0x0105   // row 1, col 5
        const val KEY_E       = 0x0106   // row 1, col 6
        const val KEY_LSHIFT  = 0x0107   // row 1, col 7

        const val KEY_5       = 0x0200
        const val KEY_R       = 0x0201
        const val KEY_D       = 0x0202
        const val KEY_6       = 0x0203
        const val KEY_C       = 0x0204
        const val KEY_F       = 0x0205
        const val KEY_T       = 0x0206
        const val KEY_X       = 0x0207

        const val KEY_7       = 0x0300
        const val KEY_Y       = 0x0301
        const val KEY_G       = 0x0302
        const val KEY_8       = 0x0303
        const val KEY_B       = 0x0304
        const val KEY_H       = 0x0305
        const val KEY_U       = 0x0306
        const val KEY_V       = 0x0307

        const val KEY_9       = 0x0400
        const val KEY_I       = 0x0401
        const val KEY_J       = 0x0402
        const val KEY_0       = 0x0403
        const val KEY_M       = 0x0404
        const val KEY_K       = 0x0405
        const val KEY_O       = 0x0406
        const val KEY_N       = 0x0407

        // Decoding works the same in any row: 0x0604 >> 8 gives row 6 and 0x0604 & 0xFF gives
        // column 4.
        const val KEY_P       = 0x0501
        const val KEY_L       = 0x0502
        const val KEY_HOME    = 0x0603
        const val KEY_RSHIFT  = 0x0604

        // Row 7 is declared out of column order; only the code value decides the matrix position.
        const val KEY_Q       = 0x0706
        const val KEY_CBM     = 0x0705
        const val KEY_SPACE   = 0x0704
        const val KEY_CTRL    = 0x0702
        const val KEY_RUNSTOP = 0x0707
        const val KEY_1       = 0x0700
        const val KEY_2       = 0x0703
    }
}
