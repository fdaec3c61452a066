/*
 * Shows HTML as plain text, with tags and styling removed.
 */
package com.evvavel.sdk.extensions

import android.widget.TextView

fun TextView.fromHtml(value: String) {
    this.text = value.stripHtmlTags()
}
