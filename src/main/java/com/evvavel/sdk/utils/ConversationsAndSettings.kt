/*
 * Stores conversations, settings and terms-of-service text as raw strings in local storage under
 * fixed keys. No copy is kept in memory: each get reads storage and each set writes it at once,
 * with no parsing or validation here.
 */
package com.evvavel.sdk.utils

internal object ConversationsAndSettings {

    private const val CONVERSATIONS_JSON_KEY = "CONVERSATIONS_JSON_KEY"
    private const val SETTINGS_JSON_KEY = "SETTINGS_JSON_KEY"
    private const val TERMS_OF_SERVICE_KEY = "TERMS_OF_SERVICE_KEY"

    var conversationsJSON: String
        get() = LibUtils.readStringFromLocalStorage(CONVERSATIONS_JSON_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(CONVERSATIONS_JSON_KEY, value)
        }

    var settingsJSON: String
        get() = LibUtils.readStringFromLocalStorage(SETTINGS_JSON_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(SETTINGS_JSON_KEY, value)
        }

    var termsOfService: String
        get() = LibUtils.readStringFromLocalStorage(TERMS_OF_SERVICE_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(TERMS_OF_SERVICE_KEY, value)
        }

}
