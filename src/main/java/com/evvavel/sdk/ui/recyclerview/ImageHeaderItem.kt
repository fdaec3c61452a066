/*
 * Header entry holding the image URL that a header view loads.
 */
package com.evvavel.sdk.ui.recyclerview

internal data class ImageHeaderItem(val url: String): HeaderItem()
