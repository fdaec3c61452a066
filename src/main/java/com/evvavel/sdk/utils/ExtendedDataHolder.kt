package com.evvavel.sdk.utils

/**
 * Process-wide holder for results too large for an Intent extra (the conversation result JSON),
 * read back by whoever started the conversation.
 */
class ExtendedDataHolder private constructor() {
    private val extras = HashMap<String, Any>()

    fun putExtra(name: String, value: Any) {
        extras[name] = value
    }

    fun getExtra(name: String): Any? = extras[name]

    fun hasExtra(name: String): Boolean = extras.containsKey(name)

    fun removeExtra(name: String) {
        extras.remove(name)
    }

    companion object {
        private val holder = ExtendedDataHolder()

        @JvmStatic
        fun getInstance(): ExtendedDataHolder = holder
    }
}
