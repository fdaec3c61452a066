/*
 * Shows HTML in a transparent WebView with long press disabled, prepending a style block built
 * from the text direction, the text colour and ConversationStyles.current whenever htmlText is
 * assigned.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.ConversationStyles
import kotlin.math.roundToInt

class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : WebView(context, attrs, defStyle) {

    var htmlText: String = ""
        set(value) {
            field = value
            // The CSS is fixed at assignment, so later colour or direction changes show only after
            // htmlText is set again; content is percent-encoded because loadData treats it as a
            // data URL. An empty value loads with no styles.
            loadData(if (value.isEmpty()) value else Uri.encode(getCSS() + value), "text/html", null)
        }

    var myTextDirection: String = "ltr"

    init {
        val defaultSize = context.resources.getDimension(R.dimen.avatar_speak_text_size)
        // Converts the pixel dimension to the sp size the font setting expects; e.g. 48 px at
        // scaled density 3 gives 16.
        settings.defaultFontSize = (defaultSize / Resources.getSystem().displayMetrics.scaledDensity).roundToInt()
        setBackgroundColor(Color.TRANSPARENT) // Transparent background
        setOnLongClickListener { true } // Disable long click
        isLongClickable = false // This is not possible to do long clicks
        isHapticFeedbackEnabled = false
        if (context.resources.configuration.layoutDirection == LAYOUT_DIRECTION_RTL) myTextDirection = "rtl"
    }

    private var textColorCSS: String = "#000000"
    fun setTextColor(value: Int) {
        // Drops the alpha byte and writes six hex digits, so 0x80336699 becomes #336699.
        textColorCSS = String.format("#%06X", (0xFFFFFF and value))
    }

    private fun getCSS(): String {
        return """
            <style>
                html, body {
                    margin: 0;
                    padding: 0;
                    font-family: sans-serif;
                    font-weight: 300;
                    direction: ${myTextDirection};
                    color: ${textColorCSS};
                }

                ${ConversationStyles.current}
            </style>
        """.trimIndent().trim()
    }
}
