// Stand-in for the Omron OHQ SDK's utility class (jp.co.ohq.utility.Types), written from its callers in com.evvavel.devices.
package jp.co.ohq.utility

object Types {
    /** Casts a value delivered as Any to the type the caller expects; a wrong type fails at first use. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> autoCast(value: Any?): T = value as T
}
