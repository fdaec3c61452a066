/*
 * Turns chosen substrings of a TextView's text into tappable spans.
 */
package com.evvavel.sdk.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

object EvvavelTextUtils {

    /** Makes each link text, where the view's text holds it, call its span when tapped. */
    fun makeLinks(textView: TextView, links: Array<String>, clickableSpans: Array<ClickableSpan>) {
        val text = SpannableString(textView.text)
        // Only the first occurrence of each link text gets a span; clickableSpans is matched by
        // index, so it needs at least as many entries as links.
        links.forEachIndexed { i, link ->
            val start = text.indexOf(link)
            // An empty link would match at 0 with no length, so it is skipped.
            if (link.isNotEmpty() && start >= 0) {
                text.setSpan(clickableSpans[i], start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Without this movement method the spans are set but taps never reach them.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(text, TextView.BufferType.SPANNABLE)
    }
}
