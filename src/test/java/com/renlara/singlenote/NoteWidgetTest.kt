/*
 * Checks the Glance note widget in two ways. One is a bound widget that updates when the note
 * screen is left; the other composes NoteAppWidget directly at given sizes and reads its rendered
 * views. Both read the shared note store, which saveNoteAndColor writes.
 */
package com.renlara.singlenote

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.glance.appwidget.compose
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import note.widget.NoteAppWidget
import note.widget.noteDataStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoteWidgetTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Flattens a view tree depth-first, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Fails unless the tree holds exactly one TextView.
     */
    private fun text(v: View) = views(v).filterIsInstance<TextView>().single()

    @Test
    fun placedWidgetShowsEachSavedNoteAndTapOpensNoteScreen() {
        // Glance schedules widget updates through WorkManager, which a test must initialize
        // itself.
        WorkManager.initialize(app, Configuration.Builder().build())
        runBlocking { NoteAppWidget().saveNoteAndColor(app, "first", "#FF3366CC") }
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = 1
        // Binds widget id 1 to the NoteWidget receiver, so updates have a view to render into.
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, NoteWidget::class.java) })
        for (note in listOf("Call the plumber", "Water the plants")) {
            val screen = Robolectric.buildActivity(FullScreenNote::class.java).setup()
            val noteView = screen.get().findViewById<TextView>(R.id.note_view)!!
            waitFor { noteView.text.isNotEmpty() }
            noteView.text = note
            // Pausing saves the note, which must then reach the widget; waitFor(10) moves the main
            // clock so the widget's rendering runs.
            screen.pause()
            waitFor(10) { widgets.getViewFor(id)?.let(::views).orEmpty().any { it is TextView && it.text.toString() == note } }
        }
        // The widget's clickable view must start FullScreenNote.
        views(widgets.getViewFor(id)).first { it.hasOnClickListeners() }.performClick()
        assertEquals(FullScreenNote::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun textSizeFollowsWidgetSizeAndNoteLength() = runBlocking {
        app.noteDataStore.edit { it.clear() }
        // With the store cleared, the widget shows the default note and colour; first throws if no
        // view has that background.
        val unsaved = NoteAppWidget().compose(app, size = DpSize(250.dp, 250.dp)).apply(app, FrameLayout(app))
        assertEquals("Note", text(unsaved).text.toString())
        views(unsaved).first { (it.background as? ColorDrawable)?.color == 0xFFFF5722.toInt() }
        val short = "Milk"
        val long = "a long note ".repeat(5)
        val longer = long.repeat(2)
        // Each row gives the note, the widget size and the expected text size. At the same size, a
        // longer note gets smaller text: at 250x250 the three notes get 60, 40 and 30.
        for ((note, size, sp) in listOf(
            Triple(short, DpSize(80.dp, 80.dp), 20f),
            Triple(short, DpSize(100.dp, 100.dp), 16f),
            Triple(short, DpSize(250.dp, 100.dp), 40f),
            Triple(long, DpSize(250.dp, 100.dp), 32f),
            Triple(short, DpSize(250.dp, 250.dp), 60f),
            Triple(long, DpSize(250.dp, 250.dp), 40f),
            Triple(longer, DpSize(250.dp, 250.dp), 30f)
        )) {
            NoteAppWidget().saveNoteAndColor(app, note, "#FF3366CC")
            val view = NoteAppWidget().compose(app, size = size).apply(app, FrameLayout(app))
            assertEquals(note, text(view).text.toString())
            // textSize is in pixels and is compared directly with these values; the widget size
            // labels any failure.
            assertEquals("$size", sp, text(view).textSize)
            // The saved colour must appear as the background of some view.
            views(view).first { (it.background as? ColorDrawable)?.color == 0xFF3366CC.toInt() }
        }
    }
}
