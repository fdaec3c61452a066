/*
 * Looks up UI strings in two JSON tables: a default one from the bundled general.json and a
 * current one for the chosen language, cached in local storage. init loads both tables. fetch
 * downloads a new current table and persists it with its language code. getString reads the
 * current table first, then the default one, and returns an empty string when neither has the key.
 */
package com.evvavel.sdk.utils

import com.evvavel.sdk.net.EvvavelApi
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * It provides the strings depending on the localization
 */
internal object Localization {

    private const val CURRENT_TRANSLATION_KEY = "CURRENT_TRANSLATION_KEY"
    private const val CURRENT_LANGUAGE_CODE_KEY = "CURRENT_LANGUAGE_CODE_KEY"

    // Default strings come from general.json
    private var defaultTranslation: JSONObject = JSONObject()
    private var currentTranslation: JSONObject = JSONObject()
    var currentLanguageCode: String = ""
        private set

    init {
        restoreDefaultTranslation()
        restoreCurrentTranslation()
    }

    private fun restoreDefaultTranslation() {
        val defaultJson = LibUtils.readFromFile("general.json")
        try {
            defaultTranslation = JSONObject(defaultJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun restoreCurrentTranslation() {
        currentLanguageCode = LibUtils.readStringFromLocalStorage(CURRENT_LANGUAGE_CODE_KEY)
        val translationJson = LibUtils.readStringFromLocalStorage(CURRENT_TRANSLATION_KEY)
        try {
            // If the stored text does not parse, for example when nothing is stored, the previous
            // table is kept, so at start it stays empty and lookups use the defaults.
            currentTranslation = JSONObject(translationJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private val systemLanguageCode: String
        get() {
            val locale: Locale = Locale.getDefault()
            var code: String = locale.language
            // Only the zh language can be replaced, depending on the locale's script.
            if (code == "zh") {
                if (locale.script.lowercase() == "hans") {
                    code = "yue"
                }
            }
            return code
        }

    val updateRequired get() = (currentLanguageCode != systemLanguageCode)

    suspend fun fetch(languageCode: String = systemLanguageCode) {
        // An empty argument also means the device language.
        val langCode = languageCode.ifEmpty { systemLanguageCode }
        try {
            val jsonString = EvvavelApi.service.getTranslation(langCode)
            currentTranslation = JSONObject(jsonString)
            currentLanguageCode = langCode
            // Saved only after the JSON parsed, so a malformed response is never cached.
            LibUtils.saveStringToLocalStorage(CURRENT_TRANSLATION_KEY, jsonString)
            LibUtils.saveStringToLocalStorage(CURRENT_LANGUAGE_CODE_KEY, currentLanguageCode)
        } catch (e: Exception) {
            e.printStackTrace()
            // On any failure, memory is reset to the last saved table and language code.
            restoreCurrentTranslation()
        }
    }

    fun getString(key: String): String {
        return try {
            currentTranslation.getString(key)
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                defaultTranslation.getString(key)
            } catch (e: JSONException) {
                e.printStackTrace()
                ""
            }
        }
    }
}
