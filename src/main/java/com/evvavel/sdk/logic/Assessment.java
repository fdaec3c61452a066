/*
 * Exposes an assessment whose states are held in native memory, behind an abstract Java API. The
 * static native create builds an instance from a JSON string. CppProxy, the only implementation in
 * this class, stores an opaque native handle and forwards each method to a private native
 * counterpart, passing that handle first, so all data lives on the native side. destroy frees the
 * native object at most once, and finalize calls it as a fallback when the proxy is garbage
 * collected.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Assessment class is responsible for holding information about an assessment make up.
 * Instances are created natively from a JSON string via create().
 */
public abstract class Assessment {

    /**
     * Every query and mutation below is implemented natively; Java keeps no copy of the states.
     */
    public abstract void addState(State state);
    public abstract ArrayList<State> getStates();
    public abstract int statesCount();
    public abstract int getStateDepth(int stateIndex);
    public abstract int getMaxDepth();
    public abstract int getStateIndexFromID(int stateID);
    public abstract ArrayList<String> getAvatarSpeechTexts(int stateID, int depth);
    /**
     * Takes a list of StateType values and returns nothing.
     */
    public abstract void addAvatarBlockers(ArrayList<StateType> stateTypes);
    public abstract void insertConversation(String validationRuleString, int stateIndexToReplace, String fromId);
    public abstract int embedDynamicState(String rule, String dynamicStateID);
    public abstract void revertStateBackIfExists(int stateIndex);
    public abstract void printAvatarSpeechTexts();
    public abstract void printDisplayTexts();
    public abstract void printChoices();
    public abstract void printBranches();

    /**
     * CppProxy's constructor is private and no Java code in this class calls it, so instances
     * reach Java from the native side, for example through this method.
     */
    public static native Assessment create(String jsonString);

    private static final class CppProxy extends Assessment
    {
        /**
         * Opaque handle to the native assessment, passed unchanged as the first argument of every
         * native call.
         */
        private final long nativeRef;
        /**
         * Guards the release so that nativeDestroy runs at most once, whether destroy is reached
         * explicitly, from finalize, or from several threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected so that no proxy can exist without a native object behind
            // it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the old value atomically: if two threads call destroy together,
            // one sees false and frees the object, while the other sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector reclaims the proxy; if destroy was already called, the
         * flag makes this call a no-op.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void addState(State state)
        {
            native_addState(this.nativeRef, state);
        }
        private native void native_addState(long _nativeRef, State state);

        @Override
        public ArrayList<State> getStates()
        {
            return native_getStates(this.nativeRef);
        }
        private native ArrayList<State> native_getStates(long _nativeRef);

        @Override
        public int statesCount()
        {
            return native_statesCount(this.nativeRef);
        }
        private native int native_statesCount(long _nativeRef);

        @Override
        public int getStateDepth(int stateIndex)
        {
            return native_getStateDepth(this.nativeRef, stateIndex);
        }
        private native int native_getStateDepth(long _nativeRef, int stateIndex);

        @Override
        public int getMaxDepth()
        {
            return native_getMaxDepth(this.nativeRef);
        }
        private native int native_getMaxDepth(long _nativeRef);

        @Override
        public int getStateIndexFromID(int stateID)
        {
            return native_getStateIndexFromID(this.nativeRef, stateID);
        }
        private native int native_getStateIndexFromID(long _nativeRef, int stateID);

        /**
         * This override names the first argument fromIndex where the abstract declaration names it
         * stateID; the value is forwarded unchanged either way.
         */
        @Override
        public ArrayList<String> getAvatarSpeechTexts(int fromIndex, int depth)
        {
            return native_getAvatarSpeechTexts(this.nativeRef, fromIndex, depth);
        }
        private native ArrayList<String> native_getAvatarSpeechTexts(long _nativeRef, int fromIndex, int depth);

        @Override
        public void addAvatarBlockers(ArrayList<StateType> stateTypes)
        {
            native_addAvatarBlockers(this.nativeRef, stateTypes);
        }
        private native void native_addAvatarBlockers(long _nativeRef, ArrayList<StateType> stateTypes);

        @Override
        public void insertConversation(String validationRuleString,
                                       int stateIndexToReplace,
                                       String fromId)
        {
            native_insertConversation(this.nativeRef, validationRuleString, stateIndexToReplace, fromId);
        }
        private native void native_insertConversation(long _nativeRef, String validationRuleString, int stateIndexToReplace, String fromId);

        /**
         * This override names the first argument jsonString where the abstract declaration names
         * it rule; the native call's int result is returned as is.
         */
        @Override
        public int embedDynamicState(String jsonString, String dynamicStateID)
        {
            return native_embedDynamicState(this.nativeRef, jsonString, dynamicStateID);
        }
        private native int native_embedDynamicState(long _nativeRef, String jsonString, String dynamicStateID);

        @Override
        public void revertStateBackIfExists(int stateIndex)
        {
            native_revertStateBackIfExists(this.nativeRef, stateIndex);
        }
        private native void native_revertStateBackIfExists(long _nativeRef, int stateIndex);

        /**
         * These four print methods return nothing to Java; any output comes from the native side.
         */
        @Override
        public void printAvatarSpeechTexts()
        {
            native_printAvatarSpeechTexts(this.nativeRef);
        }
        private native void native_printAvatarSpeechTexts(long _nativeRef);

        @Override
        public void printDisplayTexts()
        {
            native_printDisplayTexts(this.nativeRef);
        }
        private native void native_printDisplayTexts(long _nativeRef);

        @Override
        public void printChoices()
        {
            native_printChoices(this.nativeRef);
        }
        private native void native_printChoices(long _nativeRef);

        @Override
        public void printBranches()
        {
            native_printBranches(this.nativeRef);
        }
        private native void native_printBranches(long _nativeRef);

        /**
         * Releases the native object for the given handle; only destroy calls it, and only on the
         * first call.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
