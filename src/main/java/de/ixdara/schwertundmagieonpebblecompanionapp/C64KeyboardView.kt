/*
 * Lays out six rows of keys across the view, rebuilding hit rectangles on each size change, and
 * turns touches into (key, pressed) calls on onKeyEvent. A touch down is hit-tested against those
 * rectangles: ordinary keys are stored per pointer id and reported pressed, then reported released
 * when that same pointer lifts or the gesture is cancelled. A single-code SHIFT key instead flips
 * a shift lock, reported through the left shift key. onDraw highlights held keys and, while the
 * lock is on, both SHIFT keys. Before the first size change keyRects is empty, so nothing is drawn
 * or hit.
 */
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
            C64Key("F1",   C64Engine.KEY_F1),
            C64Key("F3",   C64Engine.KEY_F3),
            C64Key("F5",   C64Engine.KEY_F5),
            C64Key("F7",   C64Engine.KEY_F7),
            C64Key("DEL",  C64Engine.KEY_DEL),
            C64Key("HOME", C64Engine.KEY_HOME),
            C64Key("STOP", C64Engine.KEY_RUNSTOP, widthWeight = 1.5f),
        ),
        // Row 1: number row
        listOf(
            C64Key("1",  C64Engine.KEY_1), C64Key("2",  C64Engine.KEY_2), C64Key("3",  C64Engine.KEY_3),
            C64Key("4",  C64Engine.KEY_4), C64Key("5",  C64Engine.KEY_5), C64Key("6",  C64Engine.KEY_6),
            C64Key("7",  C64Engine.KEY_7), C64Key("8",  C64Engine.KEY_8), C64Key("9",  C64Engine.KEY_9),
            C64Key("0",  C64Engine.KEY_0),
        ),
        // Row 2: QWERTY
        listOf(
            C64Key("Q", C64Engine.KEY_Q), C64Key("W", C64Engine.KEY_W), C64Key("E", C64Engine.KEY_E),
            C64Key("R", C64Engine.KEY_R), C64Key("T", C64Engine.KEY_T), C64Key("Y", C64Engine.KEY_Y),
            C64Key("U", C64Engine.KEY_U), C64Key("I", C64Engine.KEY_I), C64Key("O", C64Engine.KEY_O),
            C64Key("P", C64Engine.KEY_P),
        ),
        // Row 3: ASDF
        listOf(
            C64Key("A",  C64Engine.KEY_A), C64Key("S", C64Engine.KEY_S), C64Key("D", C64Engine.KEY_D),
            C64Key("F",  C64Engine.KEY_F), C64Key("G", C64Engine.KEY_G), C64Key("H", C64Engine.KEY_H),
            C64Key("J",  C64Engine.KEY_J), C64Key("K", C64Engine.KEY_K), C64Key("L", C64Engine.KEY_L),
            C64Key("RET", C64Engine.KEY_RETURN, widthWeight = 1.5f),
        ),
        // Row 4: ZXCV
        listOf(
            C64Key("SHF", C64Engine.KEY_LSHIFT, widthWeight = 1.5f),
            C64Key("Z",   C64Engine.KEY_Z), C64Key("X",  C64Engine.KEY_X),
            C64Key("C",   C64Engine.KEY_C), C64Key("V",  C64Engine.KEY_V),
            C64Key("B",   C64Engine.KEY_B), C64Key("N",  C64Engine.KEY_N),
            C64Key("M",   C64Engine.KEY_M),
            C64Key("SHF", C64Engine.KEY_RSHIFT, widthWeight = 1.5f),
        ),
        // Row 5: space / navigation
        listOf(
            C64Key("CTRL", C64Engine.KEY_CTRL), C64Key("C=", C64Engine.KEY_CBM),
            C64Key("SPACE", C64Engine.KEY_SPACE, widthWeight = 3f),
            // Left/up: cursor key pressed together with SHIFT
            C64Key("←", listOf(C64Engine.KEY_LSHIFT, C64Engine.KEY_CUR_LR)),
            C64Key("→", C64Engine.KEY_CUR_LR),
            C64Key("↑", listOf(C64Engine.KEY_LSHIFT, C64Engine.KEY_CUR_UD)),
            C64Key("↓", C64Engine.KEY_CUR_UD)
        ),
    )

    /** Keys that are currently physically held down (multi-touch). */
    private val heldKeys = mutableMapOf<Int, C64Key>()
    /**
     * Flipped by taps on either SHIFT key and kept across gestures; ACTION_CANCEL does not clear
     * it.
     */
    private var shiftActive = false
    /**
     * Every lock change is reported with this key, so right SHIFT also sends KEY_LSHIFT; its
     * weight does not matter because it is never drawn.
     */
    private val lshiftKey = C64Key("SHF", C64Engine.KEY_LSHIFT)

    // ------------------------------------------------------------------ paints
    private val keyPaint        = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2C2C6C") }
    private val pressedPaint    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6464C0") }
    private val textPaint       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    // keyRects[row][col] = (rect, key) used for hit-testing
    private var keyRects: List<List<Pair<RectF, C64Key>>> = emptyList()

    // ------------------------------------------------------------------ sizing
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Hit-testing and drawing both use keyRects, so they stay in step with the current size.
        buildKeyRects(w.toFloat(), h.toFloat())
    }

    private fun buildKeyRects(totalW: Float, totalH: Float) {
        // Rows share the height equally, e.g. 600 px / 6 rows = 100 px per row.
        val rowH = totalH / rows.size
        val gap = 3f
        keyRects = rows.mapIndexed { rowIdx, rowKeys ->
            val totalWeight = rowKeys.sumOf { it.widthWeight.toDouble() }.toFloat()
            // Width is shared by weight: row 0 weighs 6 × 1 + 1.5 = 7.5, so at 750 px one unit is
            // 100 px and STOP is 150 px wide, starting at x = 600.
            val unitW = totalW / totalWeight
            var x = 0f
            rowKeys.map { key ->
                val keyW = unitW * key.widthWeight
                // Insetting each side by gap leaves 6 px between neighbours; touches there match
                // no key.
                val r = RectF(x + gap, rowIdx * rowH + gap, x + keyW - gap, (rowIdx + 1) * rowH - gap)
                x += keyW
                r to key
            }
        }
    }

    // ------------------------------------------------------------------ drawing
    override fun onDraw(canvas: Canvas) {
        // Membership uses data class equality, so a key is matched by label, codes and weight.
        val activeKeys = heldKeys.values.toSet()
        val labelSizeRatio = 0.38f
        // height / rows.size is integer division before scaling, e.g. 600 / 6 = 100 gives 38 px
        // text.
        textPaint.textSize = (height / rows.size) * labelSizeRatio
        for (row in keyRects) {
            for ((rect, key) in row) {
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
        // This is the first baseline; with one 38 px line, lineH is 43.7, so the baseline sits
        // about 16 px below the rect centre.
        val startY = rect.centerY() - (lines.size * lineH) / 2f + textPaint.textSize
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, rect.centerX(), startY + i * lineH, textPaint)
        }
    }

    /**
     * Only single-code keys count, so ← and ↑, which also carry KEY_LSHIFT, act as ordinary held keys.
     */
    private fun isShiftKey(key: C64Key) =
        key.codes.size == 1 && (key.codes[0] == C64Engine.KEY_LSHIFT || key.codes[0] == C64Engine.KEY_RSHIFT)

    // ------------------------------------------------------------------ touch
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // actionIndex picks the pointer that went down or up; moves are not handled, so it is not
        // used for them.
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A touch that lands on no key is still consumed but does nothing.
                val key = keyAt(x, y) ?: return true
                if (isShiftKey(key)) {
                    // Toggle shift lock
                    shiftActive = !shiftActive
                    // The lock is never put in heldKeys, so lifting the finger does not release
                    // it; only another tap does.
                    onKeyEvent?.invoke(lshiftKey, shiftActive)
                } else {
                    // The key pressed at touch-down stays bound to this pointer even if the finger
                    // slides onto another key.
                    heldKeys[pointerId] = key
                    onKeyEvent?.invoke(key, true)
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture sends no more ups, so every held key is released now.
                heldKeys.values.forEach { onKeyEvent?.invoke(it, false) }
                // Clearing here means a later up for these pointers finds nothing and sends no
                // second release.
                heldKeys.clear()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Pointers that started on SHIFT or on no key are absent from heldKeys and produce
                // no event.
                val key = heldKeys.remove(pointerId) ?: return true
                onKeyEvent?.invoke(key, false)
                invalidate()
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true
    }

    private fun keyAt(x: Float, y: Float): C64Key? {
        for (row in keyRects) {
            for ((rect, key) in row) {
                // Rectangles never overlap, so the first match in row order is the only one.
                if (rect.contains(x, y)) return key
            }
        }
        return null
    }
}
