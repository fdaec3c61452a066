/*
 * One stored result value, with the session it was recorded in.
 */
package com.evvavel.sdk.dataexecutor

import java.io.Serializable

class StateRecordValue(var value: String, var session: String) : Serializable {
}
