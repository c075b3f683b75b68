/*
 * Runs the main activity under Robolectric and checks what a user and the watch can reach: frames
 * on the display, keyboard input, the HTTP server on port 8888, disk slots, the hero editor and
 * the machine menu. Each test calls start() first, and @After tears the activity down. The
 * engine's native calls go through ShadowC64Engine, so screen text, frame counts and saved state
 * are plain values the tests can read back. Work that finishes on other threads is awaited by
 * idling the main looper in a poll loop.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir
    /**
     * The activity is only built here, and setup runs in start(), so a test can change files
     * before the activity is created.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * Screen text comes from the engine, so it shows the keys the engine has received.
     */
    private val screen get() = activity.engine.getScreenText()
    private val status get() = activity.findViewById<TextView>(R.id.status).text.toString()

    private fun start() = controller.setup().get()

    @After
    fun destroy() {
        controller.pause().stop().destroy()
    }

    private fun idleUntil(condition: () -> Boolean) {
        // The poll loop gives up after 5000 ms, and the final assertTrue then fails the test.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun http(path: String): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:8888$path").openConnection() as HttpURLConnection
        val code = conn.responseCode
        // Error codes give a null inputStream, so any code other than 200 reads the body from
        // errorStream.
        return code to (if (code == 200) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    private fun tapSlot(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun pick(file: File?, result: Int = Activity.RESULT_OK) {
        // The slot tap has to have asked for a document first, and this consumes that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A null file gives a result Intent with no data, as a cancelled picker would.
        shadowOf(activity).receiveResult(request.intent, result, Intent().setData(file?.let { Uri.fromFile(it) }))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startRunsFramesToTheDisplay() {
        start()
        val display = activity.findViewById<C64DisplayView>(R.id.display)
        // Waiting for more than two frames makes sure the display has drawn engine output before
        // the pixel check.
        idleUntil { activity.engine.getFrameCount() > 2 }
        val bitmap = Bitmap.createBitmap(display.width, display.height, Bitmap.Config.ARGB_8888)
        display.draw(Canvas(bitmap))
        assertTrue(bitmap.getPixel(display.width / 2, display.height / 2) != Color.BLACK)
    }

    @Test
    fun startWithoutRomFolderSaysSoAndRunsNothing() {
        // A plain file in place of the roms directory fails the engine's isDirectory check.
        File(filesDir, "roms").apply { deleteRecursively(); writeText("") }
        start()
        // The pause gives a frame loop time to run if one had started, so a frame count of 0 shows
        // that none did.
        Thread.sleep(100)
        assertTrue(status.contains("could not start"))
        assertEquals(0, activity.engine.getFrameCount())
    }

    @Test
    fun keyboardTapReachesEngine() {
        start()
        val keyboard = activity.findViewById<C64KeyboardView>(R.id.keyboard)
        // A is the first key of the fourth of six rows, ten keys wide.
        val x = keyboard.width / 20f
        val y = keyboard.height * 3.5f / 6
        keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals("READY.\nA", screen)
    }

    @Test
    fun pebbleReadsTimePressesKeysAndReadsScreen() {
        start()
        val (_, time) = http("/time")
        assertTrue(time, Regex("""\{"time":"\d\d:\d\d"}""").matches(time))
        // The JSON is {"time":"HH:MM"}, so characters 9 to 13 (substring 9 until 14) are the HH:MM
        // the status line must show.
        idleUntil { status == "Pebble: " + time.substring(9, 14) }
        http("/key?cmd=A")
        assertTrue(http("/screen").second.contains("""READY.\nA"""))
    }

    @Test
    fun pebbleErrorPaths() {
        start()
        // An unknown key name and an empty one must both leave the screen as it was.
        http("/key?cmd=NOSUCHKEY")
        http("/key?cmd=")
        assertEquals("READY.\n", screen)
        assertEquals(404, http("/nothing").first)
    }

    @Test
    fun pickedDiskIsConvertedAndLoaded() {
        start()
        tapSlot(R.id.disk1a)
        // 174848 bytes is a length the shadow's convertDiskImage accepts, and the converted copy
        // keeps the same length.
        val image = File(filesDir, "picked.d64").apply { writeBytes(ByteArray(174848)) }
        pick(image)
        val slotFile = File(filesDir, "SCHWUM1A.D64")
        idleUntil { status == "SCHWUM1A.D64: loaded" }
        assertEquals(174848, slotFile.length())
        assertTrue(screen.contains("LOAD\"*\",8,1"))
        // The LED turns red after the load. The shadow keeps it lit for 100 frames after an
        // attach, so the wait must end inside that window.
        idleUntil { (activity.findViewById<View>(R.id.driveLed).background as ColorDrawable).color == Color.RED }
    }

    @Test
    fun diskSlotBranches() {
        start()
        // With the slot file already present, the tap attaches it directly and opens no picker.
        File(filesDir, "SCHWUM1B.D64").writeBytes(ByteArray(174848))
        tapSlot(R.id.disk1b)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("SCHWUM1B.D64: attached", status)

        tapSlot(R.id.disk2a)
        // A file of the wrong length is refused, and no slot file is created.
        pick(File(filesDir, "notes.txt").apply { writeText("no disk") })
        idleUntil { status == "SCHWUM2A.D64: not a disk image" }
        assertFalse(File(filesDir, "SCHWUM2A.D64").exists())

        tapSlot(R.id.disk2b)
        pick(null, Activity.RESULT_CANCELED)
        // The cancelled pick must leave the last status alone, so the test sleeps and idles the
        // looper before comparing.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SCHWUM2A.D64: not a disk image", status)
    }

    /** A D64 whose directory (track 18, sector 1) holds a SEQ file and the PRG heroes ANNA and BORG. */
    private fun insertHeroDisk(): File {
        val img = ByteArray(174848)
        // This is the directory sector offset, since track 18, sector 1 gives (18 - 1) * 21 + 1 =
        // 358 sectors at 256 bytes each.
        val dir = 358 * 256
        fun entry(n: Int, type: Int, track: Int, sector: Int, name: String, values: List<Int>) {
            // Each entry is 32 bytes wide, holding the type at byte 2, the start track and sector
            // at bytes 3 and 4, and the name at bytes 5 to 20.
            val p = dir + n * 32
            img[p + 2] = type.toByte(); img[p + 3] = track.toByte(); img[p + 4] = sector.toByte()
            for (i in 0 until 16) img[p + 5 + i] = (name.getOrNull(i)?.code ?: 0xA0).toByte()
            // The values go from byte 4 of the file's first sector onward. Sector numbering
            // assumes 21 sectors on every track, which holds for tracks 1 and 17.
            values.forEachIndexed { i, v -> img[((track - 1) * 21 + sector) * 256 + 4 + i] = v.toByte() }
        }
        entry(0, 0x81, 1, 0, "LOG", emptyList())
        entry(1, 0x82, 1, 1, "ANNA", listOf(10, 20, 30, 40, 50))
        entry(2, 0x82, 17, 20, "BORG", listOf(255, 0, 7, 9, 100))
        val disk = File(filesDir, "SCHWUM1A.D64").apply { writeBytes(img) }
        tapSlot(R.id.disk1a)
        // The SEQ entry must not become a hero, so ANNA is first and BORG, at index 1, is second
        // in the spinner.
        shadowOf(activity).clickMenuItem(R.id.heroes)
        return disk
    }

    private fun row(dialog: AlertDialog, i: Int) =
        (shadowOf(dialog).view as LinearLayout).getChildAt(1 + i) as LinearLayout

    /**
     * Child 2 of each row is the value text. The tests show that child 1 lowers the value and
     * child 3 raises it.
     */
    private fun value(dialog: AlertDialog, i: Int) = (row(dialog, i).getChildAt(2) as TextView).text.toString()

    private fun press(dialog: AlertDialog, i: Int, button: Int) = row(dialog, i).getChildAt(button).performClick()

    private fun openSecondHero(): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as LinearLayout).getChildAt(0) as Spinner).setSelection(1)
        // Idling the main looper delivers the selection to the listener, which fills in BORG's
        // values.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun heroEditorEditsAndSavesValues() {
        start()
        val disk = insertHeroDisk()
        val dialog = openSecondHero()
        // The fifth value is shown with a percent sign and the others as plain numbers.
        assertEquals(listOf("255", "0", "7", "9", "100%"), (0 until 5).map { value(dialog, it) })
        press(dialog, 2, 3)
        assertEquals("8", value(dialog, 2))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // BORG starts at track 17, sector 20, so value 2 is at ((17 - 1) * 21 + 20) * 256 + 4 + 2.
        // A raise from 7 to 8 is saved there.
        assertEquals(8, disk.readBytes()[(16 * 21 + 20) * 256 + 6].toInt())
    }

    @Test
    fun heroValuesStopAtTheirBoundsAndNeedADisk() {
        start()
        shadowOf(activity).clickMenuItem(R.id.heroes)
        // Without a disk, no dialog opens and a toast explains why.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("No disk inserted", ShadowToast.getTextOfLatestToast())

        insertHeroDisk()
        val dialog = openSecondHero()
        // Raising 255 and 100%, and lowering 0, each leave the value unchanged.
        press(dialog, 0, 3)
        press(dialog, 1, 1)
        press(dialog, 4, 3)
        assertEquals(listOf("255", "0", "100%"), listOf(0, 1, 4).map { value(dialog, it) })
    }

    @Test
    fun machineMenuSavesResetsLoadsAndMutes() {
        start()
        activity.engine.injectKey(C64Engine.KEY_A, true)
        // The shadow saves the screen text, here "READY.\nA", as the state.
        shadowOf(activity).clickMenuItem(R.id.saveState)
        assertEquals("State saved", ShadowToast.getTextOfLatestToast())
        shadowOf(activity).clickMenuItem(R.id.reset)
        assertEquals("READY.\n", screen)
        shadowOf(activity).clickMenuItem(R.id.loadState)
        assertEquals("READY.\nA", screen)
        val menu = PopupMenu(activity, activity.findViewById(R.id.status)).menu
        // The options menu is inflated into a PopupMenu's menu so the sound item can be found and
        // selected directly.
        activity.onCreateOptionsMenu(menu)
        val sound = menu.findItem(R.id.sound)
        activity.onOptionsItemSelected(sound)
        // Sound starts enabled in the shadow, so one selection has to switch both the checkbox and
        // the engine off.
        assertFalse(sound.isChecked)
        assertFalse(Shadow.extract<ShadowC64Engine>(activity.engine).sound)
    }

    @Test
    fun loadWithoutSavedStateFails() {
        start()
        activity.engine.injectKey(C64Engine.KEY_A, true)
        // No state was saved in this test, so the load fails and the typed A stays on the screen.
        shadowOf(activity).clickMenuItem(R.id.loadState)
        assertEquals("Could not load the state", ShadowToast.getTextOfLatestToast())
        assertEquals("READY.\nA", screen)
    }
}
