/*
 * Ties a text view's max height to the window's visible area and recomputes it on every layout
 * pass.
 */
package viewhelper

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.TextView

object RootViewHelper {

    /**
     * Keeps the note above the soft keyboard: each time the window's visible height changes, it
     * becomes the note view's max height.
     */
    fun attach(activity: Activity, rootView: View, noteView: TextView) {
        val frame = Rect()
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            rootView.getWindowVisibleDisplayFrame(frame)
            // Setting maxHeight requests a layout, so this check stops each pass from starting
            // another.
            if (frame.height() != noteView.maxHeight) noteView.maxHeight = frame.height()
        }
    }
}
