/*
 * Holds one option's position, text, exclusive flag, and mutable selection state.
 */
package com.evvavel.sdk.ui.recyclerview

data class MultiselectItem(
        val position: Int,
        val text: String,
        val isExclusive: Boolean,
        var selected: Boolean=false
)
