/*
 * Pairs a field id with a visibility flag; the data class supplies equality over both values and
 * copy().
 */
package com.evvavel.viewmodel.dto

data class RegistrationFieldVisibility(
    val id: String,
    val visible: Boolean
)
