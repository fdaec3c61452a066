/*
 * Keeps per-user, per-key histories of result values for a DataExecutor and saves them with Java
 * serialization to one private app file. The constructor loads any saved list. addStateRecord then
 * adds values tagged with this instance's sessionId, and the two query methods read visit counts
 * or the newest value from an earlier session. Changes stay in memory until saveStateRecords is
 * called, and each save replaces the whole file.
 */
package com.evvavel.sdk.dataexecutor

import android.content.Context
import com.evvavel.sdk.logic.DataExecutor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import timber.log.Timber

class EvvavelDataExecutor(private val sessionId: String, private val context: Context) : DataExecutor() {

    companion object {
        private const val RECORDS_FILE_NAME = "stateRecordsData.data"
    }

    /**
     * Null until a load succeeds or the first record is added; the query methods treat null as no
     * records.
     */
    private var stateRecords: ArrayList<StateRecord>? = null

    init {
        loadStateRecords()
    }

    fun saveStateRecords() {
        if (stateRecords != null) {
            try {
                // MODE_PRIVATE replaces the previous file contents with the full current list.
                context.openFileOutput(RECORDS_FILE_NAME, Context.MODE_PRIVATE).use { fileOutputStream ->
                    val objectOutput = ObjectOutputStream(fileOutputStream)
                    objectOutput.writeObject(stateRecords)
                    objectOutput.close()
                }
            } catch (e: Exception) {
                // Failures are only logged at debug level, so a failed save leaves the list in
                // memory but not on disk.
                Timber.d(e.message)
            }
        }
    }

    private fun loadStateRecords() {
        try {
            context.openFileInput(RECORDS_FILE_NAME).use { fileInputStream ->
                val objectInput = ObjectInputStream(fileInputStream)
                val records = objectInput.readObject()
                // If the stored object is not an ArrayList, the field becomes null. On first run
                // there is no file, so the open throws and is logged, and the field also stays
                // null.
                stateRecords = records as? ArrayList<StateRecord>
                objectInput.close()
            }
        } catch (e: Exception) {
            Timber.d(e.message)
        }
    }

    // add user/value pairs
    override fun addStateRecord(userName: String?, resultKey: String?, resultValue: String?) {
        if (stateRecords == null) {
            stateRecords = ArrayList()
        }
        // A null value is stored as an empty string, tagged with this session.
        val stateRecordValue = StateRecordValue(resultValue ?: "", sessionId)
        val stateRecord = stateRecords?.find { it.userName == userName && it.resultKey == resultKey }
        if (stateRecord != null) {
            // Example: two calls with the same user and key leave visitsCount at 2, with both
            // values kept in call order.
            stateRecord.visitsCount++
            stateRecord.resultValues?.add(stateRecordValue)
        } else {
            stateRecords?.add(StateRecord(userName ?: "", resultKey ?: "", arrayListOf(stateRecordValue), 1))
        }
    }

    // return results for given user
    override fun getVisitCountsForUser(userName: String?): HashMap<String, Int> {
        val responses = HashMap<String, Int>()
        stateRecords?.forEach {
            if (it.userName == userName) {
                responses[it.resultKey] = it.visitsCount
            }
        }
        return responses
    }

    // return previous (before current session) values for given user
    override fun getPreviousValuesForUser(userName: String?): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        stateRecords?.filter { it.userName == userName }?.forEach {
            val values = it.resultValues
            if (values != null && values.size > 0) {
                // The latest value from another session; values of this session are skipped.
                val lastStateResult = values.lastOrNull { value -> value.session != sessionId }
                // Example: values [(a, s1), (b, current)] give a. A key whose values all come from
                // this session is left out.
                if (lastStateResult != null) {
                    hashMap[it.resultKey] = lastStateResult.value // get previous version value from previous session
                }
            }
        }
        return hashMap
    }
}
