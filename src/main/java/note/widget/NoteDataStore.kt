package note.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store, shared by the note screen and the widget. */
val Context.noteDataStore: DataStore<Preferences> by preferencesDataStore(name = "note")
