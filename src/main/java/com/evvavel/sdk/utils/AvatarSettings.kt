/*
 * Keeps the user's avatar and voice choices in local storage and turns avatar ids into model
 * paths. An avatar list is loaded from the local cache on first use. fetch replaces it from the
 * server and refreshes the cache. getUrlById looks an id up in that list and falls back to the
 * stored default name.
 */
package com.evvavel.sdk.utils

import com.google.gson.Gson
import com.evvavel.sdk.model.avatars.AvatarsConfig
import com.evvavel.sdk.net.EvvavelApi

object AvatarSettings {

    private const val DEFAULT_AVATAR_NAME_KEY = "DEFAULT_AVATAR_NAME_KEY"
    private const val ENGINE_ID_KEY = "ENGINE_ID_KEY"
    private const val VOICE_ID_KEY = "VOICE_ID_KEY"
    private const val LANGUAGE_ID_KEY = "LANGUAGE_ID_KEY"
    private const val AVATARS_CONFIG_KEY = "CURRENT_AVATARS_CONFIG_KEY"

    /**
     * Names in this array resolve to the local hosts/ path rather than the remote one.
     */
    private val bundledAvatars = arrayOf("Molly", "NasFemale", "NasMale", "Olivia", "Xu")

    /**
     * Set once from the cached JSON when the object is first used; an empty stored string gives an
     * empty list.
     */
    private var avatarsConfig: AvatarsConfig = run {
        val json = LibUtils.readStringFromLocalStorage(AVATARS_CONFIG_KEY)
        if (json.isNotEmpty())
            Gson().fromJson(json, AvatarsConfig::class.java)
        else
            AvatarsConfig(avatars = ArrayList())
    }

    /**
     * Each get and set goes straight to local storage, so no in-memory copy exists and values
     * survive restarts; the same holds for the three properties below.
     */
    var defaultAvatarName: String
        get() = LibUtils.readStringFromLocalStorage(DEFAULT_AVATAR_NAME_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(DEFAULT_AVATAR_NAME_KEY, value)
        }

    var engineId: String
        get() = LibUtils.readStringFromLocalStorage(ENGINE_ID_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(ENGINE_ID_KEY, value)
        }

    var voiceId: String
        get() = LibUtils.readStringFromLocalStorage(VOICE_ID_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(VOICE_ID_KEY, value)
        }

    var languageId: String
        get() = LibUtils.readStringFromLocalStorage(LANGUAGE_ID_KEY)
        set(value) {
            LibUtils.saveStringToLocalStorage(LANGUAGE_ID_KEY, value)
        }

    suspend fun fetch() {
        try {
            avatarsConfig = EvvavelApi.service.getAvatarsConfig()
            LibUtils.saveStringToLocalStorage(AVATARS_CONFIG_KEY, Gson().toJson(avatarsConfig))
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the in-memory list is cleared but the cached JSON is left, so a later
            // process start loads the old list again.
            avatarsConfig = AvatarsConfig(avatars = ArrayList())
        }
    }

    fun setAvatarDefaults(defaultAvatarName: String, eid: String, lid: String, vid: String) {
        this.defaultAvatarName = defaultAvatarName
        setAvatarVoice(eid, lid, vid)
    }

    fun setAvatarVoice(engineId : String, languageId: String, voiceId: String) {
        this.engineId = engineId
        this.languageId = languageId
        this.voiceId = voiceId
    }

    fun getUrlById(avatarId: Int): String {
        var avatarName = defaultAvatarName
        if (avatarsConfig.avatars.isNotEmpty()) {
            // For example, an entry with id 3 and name Olivia makes id 3 give hosts/Olivia.oa1,
            // while an unknown id keeps the default name.
            val avatarInfo = avatarsConfig.avatars.firstOrNull { it.id == avatarId }
            if (avatarInfo != null && avatarInfo.name.isNotEmpty()) {
                avatarName = avatarInfo.name
            }
        }
        return if (avatarName in bundledAvatars) {
            String.format("hosts/%s.oa1", avatarName)
        } else {
            String.format("%s%s/%s.oa1", "https://assets.avatarcdn.example", "/avatars", avatarName)
        }
    }

    /**
     * Always uses the bundled path format, even when the default name is not in bundledAvatars.
     */
    fun getDefaultAvatarUrl(): String {
        return String.format("hosts/%s.oa1", defaultAvatarName)
    }
}
