/*
 * Carries the outcome of a StateAction as eleven final fields, set once by the constructor and
 * read back through getters. The EnumSet and ArrayList are stored as the same objects the caller
 * passed, so they stay shared and mutable even though the fields cannot be reassigned. toString
 * lists every field in declaration order.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Used to describe the results obtained from executing a StateAction.
 */
public final class StateActionResult {

    final StateActionResultType mType;
    final EnumSet<UpdateOptions> mUpdateOptions;
    final String mValue;
    final String mResultDescription;
    final String mAudioData;
    final String mName;
    final ArrayList<String> mInfo;
    /**
     * Two independent time fields, a double and a string; nothing here derives one from the other
     * or checks that they agree.
     */
    final double mUnixtime;
    final String mTimestamp;
    final String mAvatarSize;
    final String mStateName;

    /**
     * No argument is checked: every reference parameter may be null, and the double may hold any
     * value, including NaN.
     */
    public StateActionResult(StateActionResultType type,
                    EnumSet<UpdateOptions> updateOptions,
                    String value,
                    String resultDescription,
                    String audioData,
                    String name,
                    ArrayList<String> info,
                    double unixtime,
                    String timestamp,
                    String avatarSize,
                    String stateName) {
        this.mType = type;
        this.mUpdateOptions = updateOptions;
        this.mValue = value;
        this.mResultDescription = resultDescription;
        this.mAudioData = audioData;
        this.mName = name;
        this.mInfo = info;
        this.mUnixtime = unixtime;
        this.mTimestamp = timestamp;
        this.mAvatarSize = avatarSize;
        this.mStateName = stateName;
    }

    public StateActionResultType getType() {
        return this.mType;
    }

    /**
     * Returns the stored set itself, so adding or removing options through the result changes this
     * object.
     */
    public EnumSet<UpdateOptions> getUpdateOptions() {
        return this.mUpdateOptions;
    }

    public String getValue() {
        return this.mValue;
    }

    public String getResultDescription() {
        return this.mResultDescription;
    }

    public String getAudioData() {
        return this.mAudioData;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * The returned list is the caller's original, not a copy, so edits made through it are visible
     * to every holder of this result.
     */
    public ArrayList<String> getInfo() {
        return this.mInfo;
    }

    public double getUnixtime() {
        return this.mUnixtime;
    }

    public String getTimestamp() {
        return this.mTimestamp;
    }

    public String getAvatarSize() {
        return this.mAvatarSize;
    }

    public String getStateName() {
        return this.mStateName;
    }

    @Override
    public String toString() {
        // A double prints in Java's default form: unixtime 1.5 becomes mUnixtime=1.5 and 0 becomes
        // mUnixtime=0.0, while null reference fields print as null.
        return "StateActionResult{" +
                "mType=" + mType +
                ",mUpdateOptions=" + mUpdateOptions +
                ",mValue=" + mValue +
                ",mResultDescription=" + mResultDescription +
                ",mAudioData=" + mAudioData +
                ",mName=" + mName +
                ",mInfo=" + mInfo +
                ",mUnixtime=" + mUnixtime +
                ",mTimestamp=" + mTimestamp +
                ",mAvatarSize=" + mAvatarSize +
                ",mStateName=" + mStateName +
                "}";
    }
}
