/*
 * A serializable history of one user's values for one result key.
 */
package com.evvavel.sdk.dataexecutor

import java.io.Serializable

class StateRecord(var userName: String, var resultKey: String, var resultValues: ArrayList<StateRecordValue>?, var visitsCount: Int) : Serializable {
    init {
        // Makes sure the list is non-null after construction.
        if (resultValues == null) {
            resultValues = ArrayList()
        }
    }
}
