/*
 * Registers the widget receiver and hands every widget update to NoteAppWidget's Glance rendering.
 */
package com.renlara.singlenote

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import note.widget.NoteAppWidget

class NoteWidget : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NoteAppWidget()
}
