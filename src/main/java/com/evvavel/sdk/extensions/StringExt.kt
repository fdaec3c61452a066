/*
 * String helpers for hashing and for turning HTML into plain text.
 */
package com.evvavel.sdk.extensions

import android.os.Build
import android.text.Html
import java.security.MessageDigest

fun String.sha256(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
    return bytes.fold("") { string, byte -> string + "%02x".format(byte) }
}

fun String.stripHtmlTags(): String {
    val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT, null, null)
    else
        @Suppress("DEPRECATION")
        Html.fromHtml(this, null, null)
    // Removes the object replacement characters left in place of images, then trims.
    return text.toString().replace("\uFFFC", "").trim()
}
