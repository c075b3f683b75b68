package de.ixdara.schwertundmagieonpebblecompanionapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * C64 virtual keyboard – draws a simplified QWERTY layout that matches
 * the C64 keyboard matrix.  Multi-touch aware; tapping SHIFT toggles
 * a shift lock.
 */
class C64KeyboardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Callback: (key, pressed). */
    var onKeyEvent: ((C64Key, Boolean) -> Unit)? = null

    // ------------------------------------------------------------------ layout
    private val rows: List<List<C64Key>> = listOf(
        // Row 0: function keys
        listOf(
            C64Key("F1",   0x0004),
            C64Key("F3",   0x0005),
            C64Key("F5",   0x0006),
            C64Key("F7",   0x0003),
            C64Key("DEL",  0x0000),
            C64Key("HOME", 0x0603),
            C64Key("STOP", 0x0707, widthWeight = 1.5f),
        ),
        // Row 1: number row
        listOf(
            C64Key("1",  0x0700), C64Key("2",  0x0703), C64Key("3",  0x0100),
            C64Key("4",  0x0103), C64Key("5",  0x0200), C64Key("6",  0x0203),
            C64Key("7",  0x0300), C64Key("8",  0x0303), C64Key("9",  0x0400),
            C64Key("0",  0x0403),
        ),
        // Row 2: QWERTY
        listOf(
            C64Key("Q", 0x0706), C64Key("W", 0x0101), C64Key("E", 0x0106),
            C64Key("R", 0x0201), C64Key("T", 0x0206), C64Key("Y", 0x0301),
            C64Key("U", 0x0306), C64Key("I", 0x0401), C64Key("O", 0x0406),
            C64Key("P", 0x0501),
        ),
        // Row 3: ASDF
        listOf(
            C64Key("A",  0x0102), C64Key("S", 0x0105), C64Key("D", 0x0202),
            C64Key("F",  0x0205), C64Key("G", 0x0302), C64Key("H", 0x0305),
            C64Key("J",  0x0402), C64Key("K", 0x0405), C64Key("L", 0x0502),
            C64Key("RET", 0x0001, widthWeight = 1.5f),
        ),
        // Row 4: ZXCV
        listOf(
            C64Key("SHF", 0x0107, widthWeight = 1.5f),
            C64Key("Z",   0x0104), C64Key("X",  0x0207),
            C64Key("C",   0x0204), C64Key("V",  0x0307),
            C64Key("B",   0x0304), C64Key("N",  0x0407),
            C64Key("M",   0x0404),
            C64Key("SHF", 0x0604, widthWeight = 1.5f),
        ),
        // Row 5: space / navigation
        listOf(
            C64Key("CTRL", 0x0702), C64Key("C=", 0x0705),
            C64Key("SPACE", 0x0704, widthWeight = 3f),
            // Left/up: cursor key pressed together with SHIFT
            C64Key("←", listOf(0x0107, 0x0002)),
            C64Key("→", 0x0002),
            C64Key("↑", listOf(0x0107, 0x0007)),
            C64Key("↓", 0x0007)
        ),
    )

    /** Keys that are currently physically held down (multi-touch). */
    private val heldKeys = mutableMapOf<Int, C64Key>()
    /**
     * Shift is a latched toggle kept apart from heldKeys; shift taps never enter heldKeys.
     */
    private var shiftActive = false
    /**
     * Both SHF keys report through this left-shift key, so the right shift toggles the same latch.
     */
    private val lshiftKey = C64Key("SHF", 0x0107)

    // ------------------------------------------------------------------ paints
    private val keyPaint        = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2C2C6C") }
    private val pressedPaint    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6464C0") }
    private val textPaint       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER }
    // keyRects[row][col] = (rect, key) used for hit-testing
    private var keyRects: List<List<Pair<RectF, C64Key>>> = emptyList()

    // ------------------------------------------------------------------ sizing
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        buildKeyRects(w.toFloat(), h.toFloat())
    }

    private fun buildKeyRects(totalW: Float, totalH: Float) {
        // Rows share the height equally; 600 px over 6 rows gives 100 px each.
        val rowH = totalH / rows.size
        val gap = 3f
        keyRects = rows.mapIndexed { rowIdx, rowKeys ->
            val totalWeight = rowKeys.sumOf { it.widthWeight.toDouble() }.toFloat()
            // Row 0 weights are 6 x 1 + 1.5 = 7.5; at 1080 px a unit is 144 px and STOP gets 216
            // px.
            val unitW = totalW / totalWeight
            var x = 0f
            rowKeys.map { key ->
                val keyW = unitW * key.widthWeight
                // Inset by gap on every side, so neighbouring keys are 6 px apart and taps in the
                // gap hit no key.
                val r = RectF(x + gap, rowIdx * rowH + gap, x + keyW - gap, (rowIdx + 1) * rowH - gap)
                x += keyW
                r to key
            }
        }
    }

    // ------------------------------------------------------------------ drawing
    override fun onDraw(canvas: Canvas) {
        // Lookup uses data-class equality, so any key equal in label, codes and weight is drawn
        // pressed.
        val activeKeys = heldKeys.values.toSet()
        val labelSizeRatio = 0.38f
        // Label size is 38% of row height, for example 38 px in a 100 px row.
        textPaint.textSize = (height / rows.size) * labelSizeRatio
        for (row in keyRects) {
            for ((rect, key) in row) {
                // Both SHF keys pass isShiftKey, so the latch lights them together.
                val paint = if (activeKeys.contains(key) || (shiftActive && isShiftKey(key))) pressedPaint else keyPaint
                canvas.drawRoundRect(rect, 5f, 5f, paint)
                drawKeyLabel(canvas, rect, key.label)
            }
        }
    }

    /** Draw multi-line labels centred in the key rect. */
    private fun drawKeyLabel(canvas: Canvas, rect: RectF, label: String) {
        val lines = label.split("\n")
        val lineH = textPaint.textSize * 1.15f
        // drawText takes a baseline, so textSize is added to the top of the centred block. For one
        // line at 38 px: centerY - 21.85 + 38 = centerY + 16.15.
        val startY = rect.centerY() - (lines.size * lineH) / 2f + textPaint.textSize
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, rect.centerX(), startY + i * lineH, textPaint)
        }
    }

    /**
     * Only single-code keys count, so ← and ↑, which also carry 0x0107, act as ordinary held keys.
     */
    private fun isShiftKey(key: C64Key) =
        key.codes.size == 1 && (key.codes[0] == 0x0107 || key.codes[0] == 0x0604)

    // ------------------------------------------------------------------ touch
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionIndex is the pointer that changed in this event; it is 0 for ACTION_DOWN and
        // ACTION_UP.
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Touches outside every key are consumed with no effect.
                val key = keyAt(x, y) ?: return true
                if (isShiftKey(key)) {
                    // Toggle shift lock
                    shiftActive = !shiftActive
                    // Sends shift down when the latch turns on and up when it turns off; lifting
                    // the finger sends nothing.
                    onKeyEvent?.invoke(lshiftKey, shiftActive)
                } else {
                    // Keyed by pointer id so each finger releases the key it pressed, even after
                    // moving off it, since moves aren't tracked.
                    heldKeys[pointerId] = key
                    onKeyEvent?.invoke(key, true)
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture sends no more ups, so every held key is released now.
                heldKeys.values.forEach { onKeyEvent?.invoke(it, false) }
                heldKeys.clear()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Pointers that hold no key, such as shift taps or misses, are ignored on release.
                val key = heldKeys.remove(pointerId) ?: return true
                onKeyEvent?.invoke(key, false)
                invalidate()
            }
        }
        // Returning true keeps this view receiving the later events of the gesture.
        return true
    }

    /**
     * The first rect containing the point wins; inset rects don't overlap.
     */
    private fun keyAt(x: Float, y: Float): C64Key? {
        for (row in keyRects) {
            for ((rect, key) in row) {
                if (rect.contains(x, y)) return key
            }
        }
        return null
    }
}
