/*
 * Hosts the C64 emulator screen. onCreate copies the bundled ROMs to storage and starts the
 * engine, then the companion HTTP server, then an emulation thread that runs frames about every 20
 * ms. Keys sent by the watch are pressed at once; the emulation thread releases them later through
 * the releases queue. Slot buttons insert a stored disk image, or first pick, copy and convert
 * one. The hero editor reads stat bytes from the last inserted image and writes the edited values
 * back when Save is pressed.
 */
package de.ixdara.schwertundmagieonpebblecompanionapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

private const val PORT = 8888

private const val TAG = "SuM"

/** Frames a key sent by the watch stays pressed. */
private const val KEY_HOLD_FRAMES = 5

/** The hero's stats, one byte each after the PRG load address; percent ones run 0..100. */
private val heroLabels = arrayOf("Strength", "Dexterity", "Intelligence", "Hit points", "Luck")
/**
 * Matches heroLabels by index; a percent stat is shown with "%" and is capped at 100 in the
 * editor.
 */
private val heroPercent = booleanArrayOf(false, false, false, false, true)

/**
 * For example, Luck 42 gives "42%" and Strength 42 gives "42".
 */
internal fun heroValueText(isPercent: BooleanArray, heroes: List<HeroPrg>, idx: Int, i: Int): String =
    heroes[idx].values[i].toString() + if (isPercent[i]) "%" else ""

/** Byte offset of a D64 track (1-35) and sector. */
private fun d64Offset(track: Int, sector: Int): Int =
    ((1 until track).sumOf { t -> if (t <= 17) 21 else if (t <= 24) 19 else if (t <= 30) 18 else 17 } + sector) * 256

/** Every PRG file of the D64 directory (track 18, sector 1 on) is a hero. */
private fun readHeroes(img: ByteArray): List<HeroPrg> {
    val heroes = mutableListOf<HeroPrg>()
    // The directory chain starts at track 18, sector 1.
    var track = 18
    var sector = 1
    // A next-track byte of 0 ends the chain.
    while (track != 0) {
        // d64Offset adds up the sectors of all earlier tracks, plus the sector number, and
        // multiplies by 256: 21 sectors each for tracks 1-17, 19 for 18-24, 18 for 25-30 and 17
        // after that. Track 18, sector 1 gives (17*21+1)*256 = 91648.
        val off = d64Offset(track, sector)
        // Each 256-byte sector holds eight 32-byte entries.
        for (p in off until off + 256 step 32) {
            // Entries whose type byte is not 0x82 are skipped, empty entries included.
            if (img[p + 2].toInt() and 0xFF != 0x82) continue
            // The name is the 16 bytes at p+5..p+20, cut at the first 0xA0 byte.
            val name = img.copyOfRange(p + 5, p + 21).takeWhile { it != 0xA0.toByte() }
            // Bytes p+3 and p+4 give the file's first track and sector.
            val start = d64Offset(img[p + 3].toInt(), img[p + 4].toInt())
            // ISO-8859-1 maps each byte to one character. The stats start 4 bytes into the first
            // sector, after the 2 link bytes and the 2-byte load address. Each stat is masked to
            // 0..255.
            heroes += HeroPrg(String(name.toByteArray(), Charsets.ISO_8859_1), start,
                IntArray(heroLabels.size) { img[start + 4 + it].toInt() and 0xFF })
        }
        // The first two bytes of each sector link to the next directory sector.
        track = img[off].toInt()
        sector = img[off + 1].toInt()
    }
    return heroes
}

class MainActivity : Activity() {
    internal val engine = C64Engine()
    private lateinit var display: C64DisplayView
    private lateinit var status: TextView
    private lateinit var driveLed: View
    private var server: CompanionServer? = null
    private var emulation: Thread? = null
    /**
     * Volatile because the UI thread clears it while the emulation thread reads it.
     */
    @Volatile private var running = false
    /** Watch keys to release: code and the frame to release it at. */
    private val releases = ConcurrentLinkedQueue<Pair<Int, Int>>()
    /**
     * Set only after a successful insert; the hero editor edits this file.
     */
    private var lastDisk: File? = null
    /**
     * List indexes are used as request codes between onSlot and onActivityResult.
     */
    private val slots = listOf(
        DiskSlot(1, 'A', R.id.disk1a, "1A"),
        DiskSlot(1, 'B', R.id.disk1b, "1B"),
        DiskSlot(2, 'A', R.id.disk2a, "2A"),
        DiskSlot(2, 'B', R.id.disk2b, "2B"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        display = findViewById(R.id.display)
        status = findViewById(R.id.status)
        driveLed = findViewById(R.id.driveLed)
        // One on-screen key may map to several codes, which are pressed or released together.
        findViewById<C64KeyboardView>(R.id.keyboard).onKeyEvent = { key, pressed ->
            key.codes.forEach { engine.injectKey(it, pressed) }
        }
        slots.forEachIndexed { i, slot ->
            findViewById<Button>(slot.btnId).apply { text = slot.label; setOnClickListener { onSlot(i) } }
        }
        val romDir = File(filesDir, "roms").apply { mkdirs() }
        for (name in assets.list("roms").orEmpty())
            // The ROMs are copied again on every start, overwriting earlier copies, because the
            // engine takes a directory path.
            assets.open("roms/$name").use { input -> File(romDir, name).outputStream().use { input.copyTo(it) } }
        if (!engine.initEmulator(romDir.path)) {
            Log.e(TAG, "initEmulator failed for $romDir")
            status.text = "The emulator could not start: C64 ROMs missing in $romDir"
            // Returning here leaves server and emulation null; onDestroy skips both through ?.
            return
        }
        // The callbacks run on server threads; onTimeFetched switches to the UI thread for the
        // label.
        server = CompanionServer(PORT, SimpleDateFormat("HH:mm", Locale.US), ::onTimeFetched, ::onKey,
            engine::getScreenText).apply { start() }
        running = true
        emulation = thread(name = "emulation") { emulate() }
    }

    override fun onDestroy() {
        running = false
        // Clearing running and then joining lets the loop finish its current frame before the
        // server stops.
        emulation?.join()
        server?.stop()
        super.onDestroy()
    }

    /** 50 frames a second; releases the watch's keys and follows the drive LED. */
    private fun emulate() {
        var led = false
        while (running) {
            val start = SystemClock.uptimeMillis()
            engine.runFrame()
            display.captureFrame(engine)
            display.postInvalidate()
            val frame = engine.getFrameCount()
            // Releases keys from the head of the queue while each one's due frame has been
            // reached, and stops at the first one still pending.
            while (releases.peek()?.let { it.second <= frame } == true) engine.injectKey(releases.poll()!!.first, false)
            val on = engine.getDriveLed()
            // Only LED changes are posted to the UI thread, not every frame.
            if (on != led) {
                led = on
                runOnUiThread { driveLed.setBackgroundColor(if (on) Color.RED else 0xFF333333.toInt()) }
            }
            // Sleeps for the rest of the 20 ms: a 7 ms frame sleeps 13 ms, and a frame over 20 ms
            // does not sleep.
            Thread.sleep((20 - (SystemClock.uptimeMillis() - start)).coerceAtLeast(0))
        }
    }

    private fun onTimeFetched(time: String) {
        Log.i(TAG, "Pebble fetched the time $time")
        runOnUiThread { status.text = "Pebble: $time" }
    }

    /** [cmd] is a C64Engine KEY_ constant without its prefix. */
    private fun onKey(cmd: String) {
        // Reflection reads the static field KEY_<cmd>, so "RETURN" becomes KEY_RETURN. An unknown
        // name throws, is logged, and no key is pressed.
        val code = runCatching { C64Engine::class.java.getField("KEY_$cmd").getInt(null) }.getOrElse {
            Log.w(TAG, "Unknown key from Pebble: $cmd")
            return
        }
        engine.injectKey(code, true)
        // Release is due KEY_HOLD_FRAMES later: a key pressed at frame 100 is released once the
        // count reaches 105.
        releases += code to engine.getFrameCount() + KEY_HOLD_FRAMES
    }

    private fun onSlot(index: Int) {
        val slot = slots[index]
        val file = File(filesDir, slot.fileName)
        // A converted copy stored in filesDir is inserted directly; otherwise the picker opens,
        // with the slot index as request code.
        if (file.exists()) insert(slot, file)
        else startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), index)
    }

    /** Side A loads and starts; other sides are attached. */
    private fun insert(slot: DiskSlot, file: File) {
        val ok = if (slot.part == 'A') engine.loadDisk(file.path) else engine.attachDisk(file.path)
        // lastDisk changes only on success, so the editor keeps the previous disk after a failure.
        if (ok) lastDisk = file
        status.text = "${slot.fileName}: " + if (!ok) "insert failed" else if (slot.part == 'A') "loaded" else "attached"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        val slot = slots[requestCode]
        // Copying and converting run on a background thread. Any exception, including a null
        // stream, counts as failure.
        thread {
            val copy = File(cacheDir, slot.fileName)
            val out = File(filesDir, slot.fileName)
            val ok = runCatching {
                CountingInputStream(contentResolver.openInputStream(uri)!!) { n ->
                    runOnUiThread { status.text = "${slot.fileName}: $n bytes" }
                }.use { input -> copy.outputStream().use { input.copyTo(it) } }
                engine.convertDiskImage(copy.path, out.path)
            }.getOrDefault(false)
            // The temporary copy is always deleted. On failure the output is deleted too, so the
            // next tap opens the picker again.
            copy.delete()
            runOnUiThread {
                if (ok) insert(slot, out)
                else { out.delete(); status.text = "${slot.fileName}: not a disk image" }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // There is one state file; each save overwrites it.
        val state = File(filesDir, "state.vsf").path
        when (item.itemId) {
            R.id.heroes -> showHeroEditor()
            R.id.reset -> engine.resetMachine()
            R.id.saveState -> toast(if (engine.saveState(state)) "State saved" else "Could not save the state")
            R.id.loadState -> toast(if (engine.loadState(state)) "State loaded" else "Could not load the state")
            R.id.sound -> {
                // The menu does not toggle the checkmark itself, so it is flipped here before the
                // engine uses it.
                item.isChecked = !item.isChecked
                engine.setSoundEnabled(item.isChecked)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun showHeroEditor() {
        val disk = lastDisk ?: return toast("No disk inserted")
        // Heroes are read from the file as it is when the editor opens.
        val heroes = readHeroes(disk.readBytes())
        if (heroes.isEmpty()) return toast("No heroes on ${disk.name}")
        // Holds the hero selected in the spinner; the step buttons read it to choose which values
        // to change.
        val selected = Ref.IntRef()
        // Labels start with hero 0, the spinner's first selection.
        val valueTvs = Array(heroLabels.size) { i ->
            TextView(this).apply { text = heroValueText(heroPercent, heroes, 0, i) }
        }
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, heroes.map { it.name })
            onItemSelectedListener = HeroSelectedListener(selected, heroLabels, valueTvs, heroPercent, heroes)
        }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(spinner) }
        // Edits change only the in-memory arrays until Save. Values are clamped, so Luck at 100
        // stays 100 after "+".
        fun step(i: Int, delta: Int) = Button(this).apply {
            text = if (delta < 0) "-" else "+"
            setOnClickListener {
                val values = heroes[selected.element].values
                values[i] = (values[i] + delta).coerceIn(0, if (heroPercent[i]) 100 else 255)
                valueTvs[i].text = heroValueText(heroPercent, heroes, selected.element, i)
            }
        }
        heroLabels.forEachIndexed { i, label ->
            layout.addView(LinearLayout(this).apply {
                // Width 0 with weight 1 lets the label fill the space the buttons leave.
                addView(TextView(context).apply { text = label }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(step(i, -1))
                addView(valueTvs[i])
                addView(step(i, 1))
            })
        }
        AlertDialog.Builder(this).setTitle("Heroes").setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val img = disk.readBytes()
                for (hero in heroes) hero.values.forEachIndexed { i, v -> img[hero.sectorOff + 4 + i] = v.toByte() }
                disk.writeBytes(img)
            }
            .setNegativeButton("Cancel", null).show()
    }
}
