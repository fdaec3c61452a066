/*
 * Wraps one native state node, which holds a State, an index and progress value for it, a user
 * response string, a counter, and a link to an earlier node, all stored on the native side. Static
 * native factories create the node, and the private CppProxy forwards each getter and setter
 * through its stored handle. Because each node can point to a previous node, nodes can form a
 * backward chain that is walked with repeated getPreviousStateNode calls.
 */
package com.evvavel.sdk.logic;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StateNode {
    /**
     * There are two native factories: one takes no arguments and the other takes a State. The
     * second builds a node with its State in one call instead of create followed by setState.
     */
    public static native StateNode create();
    public static native StateNode createWithState(State state);

    public abstract void resetParams();

    /**
     * Walking back through earlier nodes means calling this repeatedly; native code decides how
     * the end of the chain is marked.
     */
    public abstract StateNode getPreviousStateNode();
    public abstract State getState();
    public abstract void setState(State state);
    public abstract void setPreviousStateNode(StateNode previousStateNode);

    public abstract int getStateIndex();
    public abstract void setStateIndex(int stateIndex);

    public abstract String getUserResponse();
    public abstract void setUserResponse(String userResponse);

    public abstract float getProgress();
    public abstract void setProgress(float progress);

    public abstract int getSpecialStateActionsCounter();
    public abstract void setSpecialStateActionsCounter(int specialStateActionsCounter);
    /**
     * A separate increment avoids reading the counter and writing it back, which from Java would
     * take two native calls.
     */
    public abstract void incrementSpecialStateActionsCounter();

    private static final class CppProxy extends StateNode
    {
        /**
         * The handle and release flag work as in the state machine proxy: a zero handle is
         * refused, and nativeDestroy runs at most once.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic getAndSet lets only the first of destroy and finalize release the native
            // node.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        public void resetParams() {
            native_resetParams(this.nativeRef);
        }
        private native void native_resetParams(long _nativeRef);

        public StateNode getPreviousStateNode() {
            return native_getPreviousStateNode(this.nativeRef);
        }
        private native StateNode native_getPreviousStateNode(long _nativeRef);

        public State getState() {
            return native_getState(this.nativeRef);
        }
        private native State native_getState(long _nativeRef);

        public void setState(State newState) {
            native_setState(this.nativeRef, newState);
        }
        private native void native_setState(long _nativeRef, State newState);

        /**
         * Stores the link on the native side; the Java object keeps no reference of its own to
         * prevStateNode.
         */
        public void setPreviousStateNode(StateNode prevStateNode) {
            native_setPreviousStateNode(this.nativeRef, prevStateNode);
        }
        private native void native_setPreviousStateNode(long _nativeRef, StateNode prevStateNode);

        public int getStateIndex() {
            return native_getStateIndex(this.nativeRef);
        }
        private native int native_getStateIndex(long _nativeRef);

        public void setStateIndex(int index) {
            native_setStateIndex(this.nativeRef, index);
        }
        private native void native_setStateIndex(long _nativeRef, int index);

        public String getUserResponse() {
            return native_getUserResponse(this.nativeRef);
        }
        private native String native_getUserResponse(long _nativeRef);

        public void setUserResponse(String response) {
            native_setUserResponse(this.nativeRef, response);
        }
        private native void native_setUserResponse(long _nativeRef, String response);

        public float getProgress() {
            return native_getProgress(this.nativeRef);
        }
        private native float native_getProgress(long _nativeRef);

        public void setProgress(float progress) {
            native_setProgress(this.nativeRef, progress);
        }
        private native void native_setProgress(long _nativeRef, float progress);

        public int getSpecialStateActionsCounter() {
            return native_getSpecialStateActionsCounter(this.nativeRef);
        }
        private native int native_getSpecialStateActionsCounter(long _nativeRef);

        public void setSpecialStateActionsCounter(int value) {
            native_setSpecialStateActionsCounter(this.nativeRef, value);
        }
        private native void native_setSpecialStateActionsCounter(long _nativeRef, int value);

        public void incrementSpecialStateActionsCounter() {
            native_incrementSpecialStateActionsCounter(this.nativeRef);
        }
        private native void native_incrementSpecialStateActionsCounter(long _nativeRef);

        /**
         * Releases the native node. In this class it is called only from destroy.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
