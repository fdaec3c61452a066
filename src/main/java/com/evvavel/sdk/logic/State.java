/*
 * Holds one conversation state: a single constructor takes all fifteen values, stores each in a
 * final field, and the getters return them unchanged. The list fields keep the same ArrayList
 * objects the caller passed in, so those lists are shared and stay mutable; only the field
 * references themselves cannot be reassigned. toString joins every field, in declaration order,
 * into one line of text.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;

/**
 * Represents a conversation state.
 */
public final class State {

    final String mAvatarSpeechText;
    final String mDisplayText;
    final String mTextChatPrompt;
    final StateType mType;
    final ArrayList<String> mChoices;
    final ArrayList<Integer> mBranches;
    final String mRiskExpression;
    final String mRiskBranchExpression;
    final int mStateID;
    final int mIncrementID;
    final String mName;
    final String mPlaceholderName;
    final String mSuppData;
    final ArrayList<StateAction> mStateActions;
    /**
     * Nested lists: the outer list and each inner list are kept by reference, so the whole
     * structure stays shared with whoever built it.
     */
    final ArrayList<ArrayList<Integer>> mActionBlockers;

    /**
     * Nothing is validated: null strings, null lists and any int values, including negative IDs,
     * are accepted and stored as they are.
     */
    public State(
            String avatarSpeechText,
            String displayText,
            String textChatPrompt,
            StateType type,
            ArrayList<String> choices,
            ArrayList<Integer> branches,
            String riskExpression,
            String riskBranchExpression,
            int stateID,
            int incrementID,
            String name,
            String placeholderName,
            String suppData,
            ArrayList<StateAction> stateActions,
            ArrayList<ArrayList<Integer>> actionBlockers)
    {
        this.mAvatarSpeechText = avatarSpeechText;
        this.mDisplayText = displayText;
        this.mTextChatPrompt = textChatPrompt;
        this.mType = type;
        this.mChoices = choices;
        this.mBranches = branches;
        this.mRiskExpression = riskExpression;
        this.mRiskBranchExpression = riskBranchExpression;
        this.mStateID = stateID;
        this.mIncrementID = incrementID;
        this.mName = name;
        this.mPlaceholderName = placeholderName;
        this.mSuppData = suppData;
        this.mStateActions = stateActions;
        this.mActionBlockers = actionBlockers;
    }

    public String getAvatarSpeechText() {
        return mAvatarSpeechText;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public String getTextChatPrompt() {
        return mTextChatPrompt;
    }

    public StateType getType() {
        return mType;
    }

    /**
     * Returns the stored list itself, so adding or removing items through the result changes this
     * State's choices.
     */
    public ArrayList<String> getChoices() {
        return mChoices;
    }

    public ArrayList<Integer> getBranches() {
        return mBranches;
    }

    public String getRiskExpression() {
        return mRiskExpression;
    }

    public String getRiskBranchExpression() {
        return mRiskBranchExpression;
    }

    public int getStateID() {
        return mStateID;
    }

    public int getIncrementID() {
        return mIncrementID;
    }

    public String getName() {
        return mName;
    }

    public String getPlaceholderName() {
        return mPlaceholderName;
    }

    public String getSuppData() {
        return mSuppData;
    }

    public ArrayList<StateAction> getStateActions() {
        return mStateActions;
    }

    public ArrayList<ArrayList<Integer>> getActionBlockers() {
        return mActionBlockers;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null and each list through its own
        // toString, so choices [Yes, No] appear as mChoices=[Yes, No].
        return "State{" +
                "mAvatarSpeechText=" + mAvatarSpeechText +
                ",mDisplayText=" + mDisplayText +
                ",mTextChatPrompt=" + mTextChatPrompt +
                ",mType=" + mType +
                ",mChoices=" + mChoices +
                ",mBranches=" + mBranches +
                ",mRiskExpression=" + mRiskExpression +
                ",mRiskBranchExpression=" + mRiskBranchExpression +
                ",mStateID=" + mStateID +
                ",mIncrementID=" + mIncrementID +
                ",mName=" + mName +
                ",mPlaceholderName=" + mPlaceholderName +
                ",mSuppData=" + mSuppData +
                ",mStateActions=" + mStateActions +
                ",mActionBlockers=" + mActionBlockers +
                "}";
    }
}
