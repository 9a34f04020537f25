/*
 * Shows one stored note as a home-screen Glance widget: bold, centred black text on a stored
 * background colour, which opens FullScreenNote when tapped. provideGlance first reads one
 * snapshot of noteDataStore. It then collects that store's flow as Compose state, so later writes
 * redraw the content. saveNoteAndColor writes both values in one edit and then asks every placed
 * instance of this widget to update. The text size is chosen from the size being drawn and the
 * note's length.
 */
package note.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.renlara.singlenote.FullScreenNote
import com.renlara.singlenote.R
import kotlinx.coroutines.flow.first

class NoteAppWidget: GlanceAppWidget() {

    private lateinit var mode: String

    /**
     * The note text and the colour string live under these two keys in noteDataStore. The getters
     * below hand the same keys to other code.
     */
    private val noteKey = stringPreferencesKey("main_note");
    private val colorKey = stringPreferencesKey("COLOR");

    companion object {
        private val smallSize = DpSize(100.dp, 100.dp)
        private val wideSize = DpSize(250.dp, 100.dp)
        private val largeSize = DpSize(250.dp, 250.dp)

    }

    init {
        mode = "o"
    }

    /**
     * With Responsive mode, Glance composes the content once for each of these three sizes, and
     * LocalSize.current reports which one is being drawn.
     */
    private val sizes = SizeMode.Responsive(
        setOf(smallSize, wideSize, largeSize)
    )

    override val sizeMode: SizeMode = sizes

    override suspend fun provideGlance(context: Context, id: GlanceId) {

        val dataStore = context.noteDataStore
        // Awaiting the first value before provideContent gives collectAsState real stored data as
        // its initial value, so the first frame is not drawn from an empty Preferences.
        var initialPrefs=dataStore.data.first();

        provideContent {


            var state : State<Preferences> = dataStore.data.collectAsState(initial = initialPrefs)

            var intent = Intent(context.applicationContext, FullScreenNote::class.java)
                .setAction(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_ACTIVITY_SINGLE_TOP makes Android reuse FullScreenNote if it is already on top
            // of its task, rather than stacking a second copy.
            var openNoteAction = actionStartActivity(intent)
            // The stored colour must be a string Color.parseColor accepts, such as "#RRGGBB".
            // Until the app saves one, the widget shows the app's defaults: its name on "#FF5722".
            var clr=Color.parseColor(state.value[colorKey] ?: "#FF5722");
            val note = state.value[noteKey] ?: context.getString(R.string.app_name)

            GlanceTheme {
                Box(modifier = GlanceModifier.fillMaxSize()
                    .clickable(openNoteAction)
                ) {
                    val size = LocalSize.current
                    // Pick the text size from the widget size and the note length
                    var txtSize = 20.sp;
                    // The checks run in order, and later ones override earlier ones. A 250x250
                    // widget with a 30-character note goes 16sp, then 32sp, then 40sp, then ends
                    // at 60sp. A 250x100 widget with 120 characters ends at 32sp. Anything
                    // narrower than 100dp keeps 20sp. A note of exactly 50 characters gets 32sp
                    // when wide, because it is not under 50, and 60sp when large, because it is
                    // not over 50.
                    if(size.width >= smallSize.width) {
                        txtSize = 16.sp;
                    }
                    if(size.width >= wideSize.width) {
                        txtSize = 32.sp;
                        if(note.length<50) {
                            txtSize = 40.sp;
                        }
                    }
                    if(size.height >= largeSize.height) {
                        if(note.length>50) {
                            txtSize = 40.sp;
                            if(note.length>100) {
                                txtSize = 30.sp;
                            }
                        } else {
                            txtSize = 60.sp;
                        }
                    }
                    // clr is an ARGB int from parseColor, which ComposeColor takes directly.
                    Column(
                        modifier = GlanceModifier.fillMaxSize()
                            .background(ComposeColor(clr)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = note,
                            style = TextStyle(color = ColorProvider(color = ComposeColor.Black),
                                fontSize = txtSize,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                fontFamily = FontFamily.SansSerif
                            )
                        )

                    }
                }
            }
        }

    }


    /**
     * Both keys are written in a single DataStore edit, so a reader never sees the new note with
     * the old colour.
     */
    suspend fun saveNoteAndColor(context: Context, note: String, color: String) {
        context.noteDataStore.edit { preferences ->
            preferences[noteKey] = note;
            preferences[colorKey] = color;
        }
        // A fresh instance works here because updateAll targets every placed widget of this class,
        // not this object.
        NoteAppWidget().updateAll(context)
    }

    fun getNoteKey(): Preferences.Key<String> {
        return noteKey;
    }

    fun getColorKey(): Preferences.Key<String> {
        return colorKey;
    }


}
