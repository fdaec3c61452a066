/*
 * Enumerates error categories for the state machine logic. Declaration order fixes each constant's
 * ordinal, so reordering changes the ordinal values.
 */
package com.evvavel.sdk.logic;

public enum StateMachineErrorType
{
    NONE,
    BAD_JSON_FORMAT,
    WRONG_JSON_TYPE,
    CONVERSATION_LOGIC_ERROR,
    EMPTY_DATA,
    WRONG_RECEIVEDRESULT_FORMAT,
    ASSESSMENT_CREATION_FAILURE,
    ASSESSMENT_START_FAILURE,
    DYNAMIC_STATE_INSERTION_FAILURE
}
