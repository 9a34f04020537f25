/*
 * Writes single string values into the private note_prefs store; apply() saves them
 * asynchronously.
 */
package note.widget

import android.content.Context

class NotePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("note_prefs", Context.MODE_PRIVATE)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
