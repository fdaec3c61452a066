/*
 * Declares abstract callbacks that store one per-user result and read back per-user visit counts
 * and previous values.
 */
package com.evvavel.sdk.logic;

import java.util.HashMap;

public abstract class DataExecutor {
    public abstract void addStateRecord(String userId, String resultKey, String resultValue);
    public abstract HashMap<String, Integer> getVisitCountsForUser(String userId);
    public abstract HashMap<String, String> getPreviousValuesForUser(String userId);
}
