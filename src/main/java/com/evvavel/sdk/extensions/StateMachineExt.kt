/*
 * Overloads that pack key/value pairs into a HashMap for StateMachine.receivedResult.
 */
package com.evvavel.sdk.extensions

import com.evvavel.sdk.logic.StateMachine

fun StateMachine.receivedResult(vararg result: Pair<String, String>) {
    // When a key is repeated, the last pair wins.
    this.receivedResult(HashMap(result.toMap()))
}

fun StateMachine.receivedResult(key: String, value: String) {
    val map = HashMap<String, String>()
    map[key] = value
    this.receivedResult(map)
}
