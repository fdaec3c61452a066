package com.evvavel.sdk.utils

import com.evvavel.sdk.net.EvvavelApi

/**
 * Holds the conversation CSS, read from local storage with the bundled conversationStyles.css as
 * fallback when none is stored; fetch replaces it from the server and saves it.
 */
internal object ConversationStyles {

    private const val CURRENT_STYLES_KEY = "CONVERSATION_STYLES_KEY"

    var defaultStyles: String = LibUtils.readFromFile("conversationStyles.css")
    var current: String = LibUtils.readStringFromLocalStorage(CURRENT_STYLES_KEY)

    init {
        if (current.isEmpty() && defaultStyles.isNotEmpty()) {
            current = defaultStyles
        }
    }

    suspend fun fetch() {
        try {
            current = EvvavelApi.service.getConversationStyles()
            LibUtils.saveStringToLocalStorage(CURRENT_STYLES_KEY, current)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed fetch keeps the current styles and only falls back to the bundled ones if
            // nothing is set.
            if (current.isEmpty() && defaultStyles.isNotEmpty()) {
                current = defaultStyles
            }
        }
    }
}
