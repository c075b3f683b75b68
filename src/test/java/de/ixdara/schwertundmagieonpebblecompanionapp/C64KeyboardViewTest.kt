/*
 * Drives the on-screen keyboard with synthetic touches and checks the code and press state it
 * reports for each touch. A 1000 by 600 px layout fixes where each key lies, and every code a key
 * reports is recorded in order as a (code, pressed) pair.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class C64KeyboardViewTest {
    private val sent = mutableListOf<Pair<Int, Boolean>>()

    /** Six rows of 100 px; rows of ten keys are 100 px a key. */
    private fun keyboard() = C64KeyboardView(RuntimeEnvironment.getApplication()).apply {
        // A key with several codes adds one pair per code, in the key's own code order.
        onKeyEvent = { key, pressed -> key.codes.forEach { sent += it to pressed } }
        // Six rows fill 600 px, so row n spans y from 100n to 100n + 100.
        layout(0, 0, 1000, 600)
    }

    @Test
    fun shiftLatchTwoCodeKeysAndGaps() {
        val keyboard = keyboard()
        fun tap(x: Float, y: Float) {
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        // Tapping a shift key gives only a press, and tapping the other shift key gives only the
        // release.
        tap(50f, 450f)   // left SHF: latch on, nothing on release
        tap(950f, 450f)  // right SHF: the same latch off
        assertEquals(listOf(0x0107 to true, 0x0107 to false), sent)

        sent.clear()
        // Row weights total 10.5, so x lands at 6.5/10.5 of the width. A two-code key reports both
        // presses before both releases.
        tap(1000f * 6.5f / 10.5f, 550f)  // left arrow, weights 1+1+3 before it
        assertEquals(listOf(0x0107 to true, 0x0002 to true, 0x0107 to false, 0x0002 to false), sent)

        sent.clear()
        // At x = 100, on the border of the first two keys of the second row, no key reports
        // anything.
        tap(100f, 150f)  // the gap between 1 and 2
        assertEquals(emptyList<Pair<Int, Boolean>>(), sent)
    }

    @Test
    fun cancelReleasesEveryHeldKey() {
        val keyboard = keyboard()
        // Both touches lie in the second row, at x = 50 and x = 250.
        val coords = arrayOf(50f, 250f).map { MotionEvent.PointerCoords().apply { x = it; y = 150f } }
        // Pointer ids 0 and 1 pair with the first `pointers` coordinates, so one call builds both
        // one-finger and two-finger events.
        fun event(action: Int, pointers: Int) = MotionEvent.obtain(0, 0, action, pointers, intArrayOf(0, 1),
            coords.take(pointers).toTypedArray(), 0, 1f, 1f, 0, 0, 0, 0)
        keyboard.onTouchEvent(event(MotionEvent.ACTION_DOWN, 1))  // 1
        // The pointer index is packed into the action bits, which marks the second finger as the
        // one going down.
        val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        keyboard.onTouchEvent(event(secondDown, 2))  // 3
        keyboard.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 2))
        // Only releases are compared: the cancel has to release both held keys, in the order
        // listed.
        assertEquals(listOf(0x0700 to false, 0x0100 to false), sent.filter { !it.second })
    }
}
