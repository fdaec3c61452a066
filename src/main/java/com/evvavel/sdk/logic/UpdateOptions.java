package com.evvavel.sdk.logic;

/**
 * What a StateActionResult updates besides its own state. Constant order fixes ordinal().
 */
public enum UpdateOptions
{
    /** The result is part of the assessment report. */
    SAVE_RESULT,
    /** The result's value is stored under its state name for key lookups in later texts. */
    UPDATE_KEYWORDS,
    /** The conversation list changed and should be fetched again. */
    UPDATE_CONVERSATIONS_LIST
}
