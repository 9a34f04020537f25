/*
 * Fits the text with a binary search. Every change to the text, the width, the max height or the
 * minimum size calls fitText, which measures candidate sizes with a StaticLayout and sets the
 * winner in pixels. An optional cache keyed by width and text skips the search for repeated
 * inputs, and it is cleared whenever the max height or the minimum changes.
 */
package viewhelper

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that takes the largest text size at which its whole text fits inside its width and
 * max height: at most its layout's text size, and never below its minimum.
 */
class AutoResizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    // Set after the base constructor, which already calls onTextChanged: until then it is 0 and
    // nothing is fitted.
    private var maxTextSize = textSize
    private var minTextSize = 0f
    /**
     * Null while caching is off; the keys are "width:text", so a change of width needs no
     * clearing.
     */
    private var sizeCache: HashMap<String, Float>? = null
    private val testPaint = TextPaint()

    fun setMinTextSize(size: Float) {
        minTextSize = size
        sizeCache?.clear()
        fitText()
    }

    /** True remembers the size found for each text and width; false works it out each time. */
    fun setEnableSizeCache(enable: Boolean) {
        sizeCache = if (enable) HashMap() else null
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        fitText()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width matters here: height is bounded by maxHeight, not by the view's current
        // height.
        if (w != oldw) fitText()
    }

    override fun setMaxHeight(maxPixels: Int) {
        super.setMaxHeight(maxPixels)
        sizeCache?.clear()
        fitText()
    }

    private fun fitText() {
        val width = width - compoundPaddingLeft - compoundPaddingRight
        // Returns while the base constructor runs, or before the first layout has given a width.
        if (maxTextSize == 0f || width <= 0) return
        val key = "$width:$text"
        val size = sizeCache?.get(key) ?: findSize(width).also { sizeCache?.put(key, it) }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    private fun findSize(width: Int): Float {
        val words = text.split(Regex("\\s+"))
        testPaint.set(paint)
        var low = minTextSize
        var high = maxTextSize
        // Example: min 60, max 100, with text that fits up to 83. Mid 80 fits, so low=80; mid 90
        // fails, so high=90; this stops once the gap is at most 0.5. If nothing fits, low stays at
        // min.
        if (fits(high, width, words)) return high
        while (high - low > 0.5f) {
            val mid = (low + high) / 2
            if (fits(mid, width, words)) low = mid else high = mid
        }
        return low
    }

    @Suppress("DEPRECATION")
    private fun fits(size: Float, width: Int, words: List<String>): Boolean {
        testPaint.textSize = size
        val layout = StaticLayout(
            text, testPaint, width, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding
        )
        // Every whitespace-separated word must also fit the width, so no single word is broken
        // across lines.
        return layout.height <= maxHeight - compoundPaddingTop - compoundPaddingBottom &&
                words.all { testPaint.measureText(it) <= width }
    }
}
