package de.ixdara.schwertundmagieonpebblecompanionapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import java.nio.ByteBuffer

class C64DisplayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // Two ByteBuffers: captureFrame writes into backBuf,
    // onDraw reads frontBuf. After each frame, they swap.
    private val bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)
    /**
     * 320 * 200 pixels at 4 bytes each (ARGB_8888) is 256,000 bytes, the minimum getVideoBuffer
     * asks for and the amount copyPixelsFromBuffer reads per frame.
     */
    private val buf0 = ByteBuffer.allocateDirect(320 * 200 * 4)
    private val buf1 = ByteBuffer.allocateDirect(320 * 200 * 4)

    /**
     * Volatile so a swap made in captureFrame on one thread is visible to onDraw on another.
     */
    @Volatile private var frontBuf = buf0   // onDraw reads this
    private var backBuf = buf1              // captureFrame writes this

    // Source/destination rects for upscaling (computed in onSizeChanged)
    private val srcRect = Rect(0, 0, 320, 200)
    private var dstRect = Rect()

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * Copies the current C64 frame from the emulator into the back buffer
     * and swaps it with the front buffer.
     */
    fun captureFrame(engine: C64Engine) {
        // Position back to 0 before the emulator fills this buffer.
        backBuf.rewind()
        engine.getVideoBuffer(backBuf)
        // Swap buffers; the lock waits for a copy in onDraw, so the next frame never fills the
        // buffer being read.
        synchronized(this) {
            val tmp = frontBuf
            frontBuf = backBuf
            backBuf = tmp
        }
    }

    override fun onDraw(canvas: Canvas) {
        // copyPixelsFromBuffer reads from the current position and advances it, so each draw must
        // rewind or the next copy of the same buffer would find too few bytes.
        synchronized(this) {
            frontBuf.rewind()
            bitmap.copyPixelsFromBuffer(frontBuf)
        }
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Zero sizes keep the previous dstRect; until the first real size it stays empty and
        // nothing is drawn.
        if (w > 0 && h > 0) {
            // Fit 320x200 into the view while maintaining aspect ratio
            val scaleX = w.toFloat() / 320
            val scaleY = h.toFloat() / 200
            val scale = minOf(scaleX, scaleY)
            // Example: a 1080x1920 view gives scaleX 3.375 and scaleY 9.6, so the scale is 3.375,
            // the image is 1080x675, left is 0 and top is 622.
            val destW = (320 * scale).toInt()
            val destH = (200 * scale).toInt()
            val left = (w - destW) / 2
            val top = (h - destH) / 2
            dstRect = Rect(left, top, left + destW, top + destH)
        }
    }
}
