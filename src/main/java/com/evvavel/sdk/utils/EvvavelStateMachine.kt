package com.evvavel.sdk.utils

import com.evvavel.sdk.logic.StateMachine

/**
 * State machine holder: loads single state machine from conversations/settings JSON.
 */
object EvvavelStateMachine {

    private const val ANDROID_PLATFORM_PREFIX = "Android_"

    /**
     * The first call builds from the default JSON; a later createNewInstance replaces it.
     */
    fun getInstance(): StateMachine {
        if (stateMachine == null) {
            createNewInstance()
        }
        return stateMachine!!
    }

    /**
     * Property form of getInstance(); the getter keeps a JVM name of its own so the two don't clash.
     */
    val instance: StateMachine
        @JvmName("instance") get() = getInstance()

    fun createNewInstance(
        conversations: String = ConversationsAndSettings.conversationsJSON,
        settings: String = ConversationsAndSettings.settingsJSON
    ) {
        // Trimming every char up to space also strips control characters, not just whitespace.
        stateMachine = StateMachine.createWithJson(conversations.trim { it <= ' ' })
        stateMachine?.setUserSettingsJson(settings.trim { it <= ' ' })
        // The build version becomes "Android_3.14".
        stateMachine?.setBuildVersion("${ANDROID_PLATFORM_PREFIX}3.14")
    }

    private var stateMachine: StateMachine? = null
}
