/*
 * Drives the full-screen note activity under Robolectric. Each test opens it as the launcher
 * would, then checks its colour, controls, colour cycle, saving and text sizing against the views
 * and the note store. The main looper is paused, so tests move its clock explicitly with idleFor
 * and waitFor. setUp clears the shared store, so every test starts from an unsaved note.
 */
package com.renlara.singlenote

import android.animation.ValueAnimator
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.larswerkman.holocolorpicker.ColorPicker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import note.widget.noteDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Waits in real time for background work, running what it posts to the main thread, and moves the
 * main thread's clock by [step] ms each time.
 */
fun waitFor(step: Long = 0, condition: () -> Boolean) {
    // The ten-second limit is in real time, because background work runs in real time; with step
    // 0, only main-thread tasks that are already due run.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
    }
}

@RunWith(RobolectricTestRunner::class)
class FullScreenNoteTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = runBlocking<Unit> {
        // Animations end at once; a frame still moves the clock by some milliseconds.
        ValueAnimator.setDurationScale(0f)
        // With the store empty, each open() starts with the default note and colour.
        app.noteDataStore.edit { it.clear() }
    }

    private fun open(): ActivityController<FullScreenNote> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checks that the launcher intent targets FullScreenNote, so tests start the screen as a
        // user would.
        assertEquals(FullScreenNote::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FullScreenNote::class.java, intent).setup()
    }

    private fun <T : View> ActivityController<FullScreenNote>.view(id: Int): T = get().findViewById(id)!!

    /**
     * Null until the activity sets a ColorDrawable, which is how tests detect that the saved
     * colour has loaded.
     */
    private fun ActivityController<FullScreenNote>.background() =
        (view<View>(R.id.background_view).background as? ColorDrawable)?.color

    /**
     * The controls count as shown only while both the panel and the action bar are visible.
     */
    private fun ActivityController<FullScreenNote>.controlsShown() =
        view<View>(R.id.controls).visibility == View.VISIBLE && get().supportActionBar!!.isShowing

    /**
     * Reads one snapshot of the store; null for a key that was never written.
     */
    private fun stored(key: String) = runBlocking { app.noteDataStore.data.first()[stringPreferencesKey(key)] }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun launcherOpensAppNameOnDefaultColourAndHidesControls() {
        val screen = open()
        waitFor { screen.background() != null }
        assertEquals("Note", screen.view<TextView>(R.id.note_view).text.toString())
        assertEquals(0xFFFF5722.toInt(), screen.background())
        assertTrue(screen.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(screen.controlsShown())
        // The controls show at start and are hidden within 100 ms of the main clock.
        idleFor(100)
        assertFalse(screen.controlsShown())
    }

    @Test
    fun tapOnNoteAreaShowsControlsUntilAutoHide() {
        val screen = open()
        idleFor(100)
        val touchArea = screen.view<View>(R.id.touch_area)
        fun tap() {
            val now = SystemClock.uptimeMillis()
            touchArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            touchArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(screen.controlsShown())
        tap()
        assertTrue(screen.controlsShown())
        // After a tap, the controls stay for at least 2900 ms and are gone by 3000 ms; a later tap
        // shows them again.
        idleFor(2900)
        assertTrue(screen.controlsShown())
        idleFor(100)
        assertFalse(screen.controlsShown())
        tap()
        assertTrue(screen.controlsShown())
    }

    @Test
    fun pickedColourStopsCycleSetsBackgroundHidesControlsAndIsSaved() {
        val screen = open()
        waitFor { screen.background() != null }
        val cycle = screen.view<SwitchCompat>(R.id.cycle_switch)
        // Picking a colour must turn an active cycle off; after that, the controls hide between
        // 150 and 200 ms.
        cycle.isChecked = true
        screen.view<ColorPicker>(R.id.color_picker).setColor(0xFF3366CC.toInt())
        assertFalse(cycle.isChecked)
        assertEquals(0xFF3366CC.toInt(), screen.background())
        idleFor(150)
        assertTrue(screen.controlsShown())
        idleFor(50)
        assertFalse(screen.controlsShown())
        screen.pause()
        // Pausing saves the colour as "#" followed by eight upper-case hex digits.
        waitFor { stored("COLOR") == "#FF3366CC" }
    }

    @Test
    fun cycleSwitchStepsThroughTheColoursUntilOff() {
        val colors = intArrayOf(
            267623133, -13600341, -4040331, -2010536, -424869, -8155961, -8558946,
            -11289676, -11422611, -2053352, -10257775, -1011024, -4734777
        )
        val screen = open()
        waitFor { screen.background() != null }
        val cycle = screen.view<SwitchCompat>(R.id.cycle_switch)
        cycle.isChecked = true
        val start = System.currentTimeMillis()
        // i runs from 1 to size, so the cycle must visit every colour in order and wrap back to
        // the first. waitFor never moves the clock here, so the pace is real time.
        for (i in 1..colors.size) waitFor { screen.background() == colors[i % colors.size] }
        // The first change may come at once, so size steps take at least size-1 intervals of 500
        // ms.
        assertTrue(System.currentTimeMillis() - start >= 500L * (colors.size - 1))
        cycle.isChecked = false
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(colors[0], screen.background())
        cycle.isChecked = true
        // Destroying the screen while the cycle is on must stop the cycle as well.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val last = screen.background()
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(last, screen.background())
    }

    @Test
    fun editedNoteIsSavedOnLeavingAndShownOnReopening() {
        for ((note, color) in listOf("Buy milk and call Ana" to 0xFF00AA55.toInt(), "" to 0xFF123456.toInt())) {
            val screen = open()
            waitFor { screen.background() != null }
            screen.view<ColorPicker>(R.id.color_picker).setColor(color)
            // The note view holds an Editable, which replace edits in place; the empty note checks
            // that blank text is saved and restored as it is.
            val noteView = screen.view<TextView>(R.id.note_view)
            (noteView.text as Editable).replace(0, noteView.length(), note)
            screen.pause().stop().destroy()
            // Leaving the screen writes the note and colour to the DataStore and mirrors them,
            // with a positive text size, into note_prefs.
            waitFor { stored("main_note") == note }
            // For 0xFF00AA55 this gives "#FF00AA55"; the FF alpha byte keeps all eight digits.
            val hex = "#" + Integer.toHexString(color).uppercase()
            assertEquals(hex, stored("COLOR"))
            val prefs = app.getSharedPreferences("note_prefs", 0)
            assertEquals(note, prefs.getString("main_note", null))
            assertEquals(hex, prefs.getString("COLOR", null))
            assertTrue(prefs.getString("sizeFloat", null)!!.toFloat() > 0)

            val again = open()
            waitFor { again.background() == color }
            assertEquals(note, again.view<TextView>(R.id.note_view).text.toString())
        }
    }

    /**
     * Native graphics gives real text measurements, which the size search relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun noteTakesLargestSizeThatFitsButNeverBelowMinimum() {
        val screen = open()
        val noteView = screen.view<TextView>(R.id.note_view)
        waitFor { noteView.text.isNotEmpty() }
        val window = Rect().also { noteView.getWindowVisibleDisplayFrame(it) }
        // RootViewHelper has already set the max height to the window's visible height.
        assertEquals(window.height(), noteView.maxHeight)
        fun sizeFor(note: String): Float {
            noteView.text = note
            shadowOf(Looper.getMainLooper()).idle()
            return noteView.textSize
        }
        // Repeats the view's own fit rule: a layout no taller than maxHeight and no word wider
        // than the view.
        fun fits() = noteView.layout.height <= noteView.maxHeight &&
                noteView.text.split(" ").all { noteView.paint.measureText(it) <= noteView.width }
        val short = sizeFor("Hi")
        assertTrue(fits())
        val long = sizeFor("Milk eggs bread")
        assertTrue(fits())
        // The longer note gets a smaller size, but both stay above the minimum.
        assertTrue("$short > $long", short > long && long > 60f)
        // One pixel above the found size no longer fits, so the search found the largest size to
        // within that pixel.
        noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, long + 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fits())
        // A note that cannot fit at any size stops at the 60 px minimum.
        assertEquals(60f, sizeFor("a note far too long to fit ".repeat(20)))
    }
}
