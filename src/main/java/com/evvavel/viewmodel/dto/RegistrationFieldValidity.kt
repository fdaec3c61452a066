/*
 * Pairs a field id with an error message that can be omitted; the data class compares both values
 * for equality.
 */
package com.evvavel.viewmodel.dto

data class RegistrationFieldValidity(
    val id: String,
    val errorMessage: String = ""
)
