/*
 * Shows one note full screen on a coloured background, with a control panel (colour picker and
 * colour-cycle switch) that hides itself and the system bars shortly after any touch. Tapping the
 * note brings the panel back. The show and hide steps are Runnables posted to one main-thread
 * Handler, and each step cancels the pending opposite step so the two cannot overlap. onCreate
 * loads the note and colour from DataStore in a coroutine. onPause writes them back to NotePrefs
 * and DataStore and asks every home-screen widget to redraw.
 */
package com.renlara.singlenote

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.lifecycleScope
import com.renlara.singlenote.databinding.ActivityFullScreenNoteBinding
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import note.widget.NoteAppWidget
import note.widget.NotePrefs
import note.widget.noteDataStore
import viewhelper.RootViewHelper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class FullScreenNote : AppCompatActivity() {

    /**
     * Built while the activity is constructed on the main thread, so every task posted here runs
     * on the UI thread.
     */
    private val handler = Handler(Looper.myLooper()!!)

    private var toolbarVisible = false

    private var prefs: NotePrefs? = null

    /**
     * These key names match the strings onPause passes to NotePrefs, so both stores hold the note
     * and colour under the same names.
     */
    val noteKey = stringPreferencesKey("main_note")
    val colorKey = stringPreferencesKey("COLOR")

    private var noteText: String? = null
    private var colorIndex = 0
    private lateinit var colorHex: String
    /**
     * Palette walked by nextColor while the cycle switch is on; it has 13 entries.
     */
    private val colors = intArrayOf(
        267623133, -13600341, -4040331, -2010536,
        -424869, -8155961, -8558946, -11289676,
        -11422611, -2053352, -10257775, -1011024,
        -4734777
    )

    private lateinit var dataStore: DataStore<Preferences>
    private var refreshTimer: Timer? = null
    private lateinit var binding: ActivityFullScreenNoteBinding

    private val hideSystemBarsTask = Runnable { hideSystemBars() }
    private val showControlsTask = Runnable { showControls() }
    private val hideControlsTask = Runnable { runHideControls() }

    private val touchListener = View.OnTouchListener { v, event -> onNoteTouch(v, event) }

    /**
     * Each press restarts the 3 s hide countdown. Returning false leaves the event unconsumed, so
     * the view's own touch handling still runs.
     */
    private fun onNoteTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                scheduleAutoHide(3000)
            }
            MotionEvent.ACTION_UP -> {
                v.performClick()
            }
        }
        return false
    }

    private fun onNoteClick() {
        // Shows the controls again, undoing hideControls; the next auto-hide hides them anew.
        toolbarVisible = true
        handler.removeCallbacks(hideSystemBarsTask)
        handler.post(showControlsTask)
    }

    /**
     * Removing the pending hide first means only the latest delay counts. For example, presses at
     * 0 s and 2 s hide the controls at 5 s, not 3 s.
     */
    private fun scheduleAutoHide(delay: Int) {
        handler.removeCallbacks(hideControlsTask)
        handler.postDelayed(hideControlsTask, delay.toLong())
    }

    @Suppress("DEPRECATION")
    private fun hideControls() {
        supportActionBar?.hide()
        binding.controls.visibility = View.GONE
        toolbarVisible = false
        // A show still queued from a tap would otherwise reappear right after this hide.
        handler.removeCallbacks(showControlsTask)
        // The bars go 300 ms after the panel, so together they disappear about 400 ms after the
        // first onPostCreate call.
        handler.postDelayed(hideSystemBarsTask, 300)
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            binding.noteView.windowInsetsController?.hide(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        } else {
            binding.noteView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

        }
    }

    private fun runHideControls() {
        hideControls()
    }

    private fun onColorPicked(color: Int) {
        // Unchecking fires onSwitchChanged(false), which stops the timer so the cycle cannot paint
        // over the picked colour.
        binding.cycleSwitch.isChecked = false
        scheduleAutoHide(200)
        setColor(color)
    }

    private fun onSwitchChanged(button: CompoundButton, isOn: Boolean) {
        if (isOn) {
            startColorCycle()
        } else {
            refreshTimer?.cancel()
        }
    }

    private fun showControls() {
        supportActionBar?.show()
        binding.controls.visibility = View.VISIBLE
    }

    private fun updateBackground() {
        binding.backgroundView.setBackgroundColor(nextColor())
    }

    /**
     * TimerTask runs on the timer's own thread, so the view change is sent to the UI thread. The
     * first change comes 500 ms after the switch turns on, then one every 500 ms.
     */
    fun startColorCycle() {
        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() = runOnUiThread {
                updateBackground()
            }
        }, 500, 500)
    }

    /**
     * colorIndex starts at 0, so the first call returns colors[1]. At index 12, the increment
     * gives 13, which wraps to 0. Cycled colours never reach colorHex, so onPause saves the last
     * picked or loaded colour.
     */
    fun nextColor(): Int {
        colorIndex++
        if (colorIndex >= colors.size) colorIndex = 0
        return colors[colorIndex]
    }

    private fun setColor(color: Int) {
        // For example, -16777216 becomes "ff000000" and is stored as "#FF000000", which
        // Color.parseColor in onCreate reads back.
        this.colorHex = "#" + Integer.toHexString(color).uppercase(Locale.getDefault())
        binding.backgroundView.setBackgroundColor(color)
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onPause() {
        noteText = binding.noteView.text.toString()
        // textSize is in pixels; a 240 px size is saved as the string "60.0".
        val txtSize = binding.noteView.textSize / 4
        Log.d("Sender", "txt $txtSize")
        prefs!!.putString("COLOR", colorHex)
        prefs!!.putString("main_note", noteText)
        prefs!!.putString("sizeFloat", txtSize.toString())

        updateWidgets()

        // GlobalScope is not tied to this activity, so the DataStore write and widget save can
        // finish after the activity is gone.
        GlobalScope.launch(Dispatchers.IO) {
            Log.d("Sender Coroutine", "txt $txtSize")
            // The lambda's prefs parameter is the DataStore snapshot and hides the NotePrefs field
            // of the same name.
            dataStore.updateData { prefs ->
                val mutablePrefs = prefs.toMutablePreferences()
                mutablePrefs[noteKey] = noteText!!
                mutablePrefs[colorKey] = colorHex
                mutablePrefs
            }
            NoteAppWidget().saveNoteAndColor(applicationContext, noteText!!, colorHex)
        }

        super.onPause()
    }

    override fun onDestroy() {
        // The cycle's Timer thread would otherwise outlive the activity and keep posting to it.
        refreshTimer?.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

    }

    companion object{
        const val maxLines = 8
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityFullScreenNoteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val ctx = this.applicationContext
        dataStore = ctx.noteDataStore
        prefs = NotePrefs(ctx)

        toolbarVisible = true

        binding.touchArea.setOnTouchListener (touchListener)
        binding.touchArea.setOnClickListener { onNoteClick() }

        // Reads the stored note and colour, falling back to the app name and "#FF5722" when a key
        // is absent.
        lifecycleScope.launch {
            noteText = dataStore.data.first()[noteKey] ?: getString(R.string.app_name)
            colorHex = dataStore.data.first()[colorKey] ?: "#FF5722"
            setColor(Color.parseColor(colorHex))
            binding.noteView.text = noteText
        }

        binding.noteView.isEnabled = true
        binding.noteView.setEnableSizeCache(false)
        binding.noteView.movementMethod = null
        binding.noteView.setMaxHeight(330)
        binding.noteView.setMinTextSize(60f)

        val rootView = window.decorView.rootView
        RootViewHelper.attach(this, rootView, binding.noteView)
        // This sets whatever noteText holds now, which is null on a fresh start. The coroutine
        // above overwrites it once DataStore answers.
        binding.noteView.text = noteText
        binding.cycleSwitch.setOnCheckedChangeListener (::onSwitchChanged)
        binding.colorPicker.setOnColorChangedListener (::onColorPicked)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Hides the panel 100 ms after startup, with no touch needed.
        scheduleAutoHide(100)
    }

    private fun updateWidgets() {
        val intent = Intent(this, NoteWidget::class.java)
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        val wm = AppWidgetManager.getInstance(this.application)
        // Collects every placed instance of NoteWidget; with none placed, the broadcast carries an
        // empty array.
        val ids = wm.getAppWidgetIds(
            ComponentName(
                this.application,
                NoteWidget::class.java
            )
        )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        this.sendBroadcast(intent)
    }


}
