/*
 * Inflates the note screen's layout once and keeps direct references to its views, so callers
 * reach each one by name instead of looking it up again.
 */
package com.renlara.singlenote.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.larswerkman.holocolorpicker.ColorPicker
import com.renlara.singlenote.R
import viewhelper.AutoResizeTextView

/** The view binding of activity_full_screen_note.xml, written by hand as no Gradle generates it. */
class ActivityFullScreenNoteBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup runs once, at construction; the !! makes a missing id fail at inflation rather
     * than at first use.
     */
    val backgroundView: View = root.findViewById(R.id.background_view)!!
    val touchArea: FrameLayout = root.findViewById(R.id.touch_area)!!
    val noteView: AutoResizeTextView = root.findViewById(R.id.note_view)!!
    val controls: LinearLayout = root.findViewById(R.id.controls)!!
    val colorPicker: ColorPicker = root.findViewById(R.id.color_picker)!!
    val cycleSwitch: SwitchCompat = root.findViewById(R.id.cycle_switch)!!

    companion object {
        /**
         * Inflating with no parent drops the layout attributes of the XML root until the caller
         * sets the view as content.
         */
        fun inflate(inflater: LayoutInflater) = ActivityFullScreenNoteBinding(
            inflater.inflate(R.layout.activity_full_screen_note, null, false) as FrameLayout
        )
    }
}
