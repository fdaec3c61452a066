/*
 * Defines the Java side of a state machine that lives in native code. The abstract class declares
 * the operations, and the static native factory createWithJson builds an instance from a JSON
 * string. The private CppProxy subclass holds a native handle and implements each abstract method
 * by forwarding it across JNI. Each forwarding method passes the stored nativeRef plus its own
 * arguments to a matching private native method, so the only Java fields are the handle and a
 * destroyed flag. The native object is released once, either by an explicit destroy call or by
 * finalization. Setters and JSON loaders feed data in, query methods read the current state and
 * progress, and the compose methods hand back Strings.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StateMachine {
    /**
     * Public constants kept as Strings rather than numbers, so callers can concatenate them or put
     * them into a String map without conversion. Nothing in this class reads them.
     */
    public static final String ODDCAST_ENDPOINT = "https://cache-a.oddcast.com";
    public static final String ODDCAST_ENGINE_ID = "3";
    public static final String ODDCAST_VOICE_ID = "3";
    public static final String ODDCAST_LANG_ID = "1";
    public static final String ODDCAST_SUFFIX = "tts/gen.php?";
    public final static String DEFAULT_AVATAR_NAME = "Olivia";
    /**
     * Two key constants, separate from the value constants above. The endpoint parameters getter
     * returns a HashMap<String, String>, so a get on a key it lacks yields null rather than an
     * exception.
     */
    public final static String ODDCAST_ENDPOINT_URL_KEY = "__oddcast_endpoint_url";
    public final static String ODDCAST_SUFFIX_KEY = "__oddcast_suffix";

    /**
     * Engine identifiers as plain strings. getVoiceRecognitionEngine also returns a String built
     * by native code, so compare it with these using equals: == compares references and fails for
     * separately created Strings with equal text.
     */
    public static final String VOICE_REC_IFLYTEK = "IFLYTEK";
    public static final String VOICE_REC_GOOGLE = "GOOGLE";
    /**
     * A BCP 47 language tag. getSpeechInputLanguage returns a String that should be compared with
     * it using equals.
     */
    public static final String VOICE_REC_LANG_ID = "en-US";

    /**
     * Configuration setters. Each is implemented by forwarding to the native object, so what a
     * setting changes, and when it takes effect, is decided there.
     */
    public abstract void setAssessment(Assessment assessment);
    public abstract void setActionExecutor(ActionExecutor actionExecutor);
    public abstract void setBuildVersion(String buildVersion);
    public abstract void setSessionID(String sessionID);
    public abstract void setChatMode(boolean isChatMode);
    public abstract void setAvatarSize(String size);
    public abstract void setAnonymousMode(boolean anonymousMode);

    /**
     * JSON arrives as raw Strings and is passed through unparsed on the Java side, so malformed
     * JSON can only be detected by native code.
     */
    public abstract void setAssessmentJsonForProcedureID(String procedureID, String jsonString);
    public abstract void setConversationsJson(String conversationsJsonString);
    public abstract void setUserSettingsJson(String userSettingsJsonString);

    /**
     * The parameter is declared as ArrayList, not List, so the concrete type is part of the native
     * signature. A caller holding another List implementation must copy it into an ArrayList
     * first.
     */
    public abstract void waitAvatarSpeechFinishForStateTypes(ArrayList<StateType> stateTypes);

    public abstract Assessment getAssessment();
    public abstract ArrayList<String> getAssessmentNames();
    public abstract ArrayList<String> getAssessmentIcons();
    public abstract String getLogoURL();
    public abstract String getProcedureIdAtIndex(int index);
    public abstract String getAssessmentTitle();
    public abstract int getAvatarCode();
    public abstract String getVoiceRecognitionEngine();
    public abstract String getSpeechInputLanguage();
    /**
     * Both maps come back as HashMap. A get on a missing key returns null, and unboxing a null
     * Integer from the second map into an int throws NullPointerException.
     */
    public abstract HashMap<String, String> getOddcastEndpointParams();
    public abstract HashMap<String, Integer> getTTSParamsForProcedureID(String procedureId);

    /**
     * Return State objects produced natively. Nothing in the proxy caches them, so each call
     * crosses JNI again and may reflect a newer state.
     */
    public abstract State getCurrentState();
    public abstract State getPreviousStateWithAvatarText();
    public abstract String getPreviousResponse();

    public abstract float getCurrentProgress();
    public abstract String getCurrentDisplayText();
    public abstract ArrayList<ArrayList<StateActionResult>> getUnsavedActionResults();

    /**
     * Four boolean queries about the current state made as independent native calls. If the
     * machine advances between two calls, the answers describe different states.
     */
    public abstract boolean getIsCurrentStateUserInput();
    public abstract boolean getIsCurrentStateTextInput();
    public abstract boolean getIsCurrentStateVoiceInput();
    public abstract boolean getIsCurrentStateWithOptions();

    public abstract boolean wasAssessmentFinished();
    public abstract String getTermsAndConditions();

    /**
     * The username is passed to native code without any Java-side check, and the returned name
     * comes entirely from there.
     */
    public abstract String generateAudioFilename(String username);

    /**
     * Commands that return nothing, so a caller learns the outcome by querying afterwards, for
     * example with getCurrentState or getCurrentProgress.
     */
    public abstract void resetToBeginOfCurrentState();
    public abstract void goPreviousState();
    public abstract void pauseStateMachine();
    public abstract void resumeStateMachine();
    public abstract void forceFinish();

    /**
     * The checks and the start are separate calls. A true from canStartWithProcedureID is
     * therefore only a snapshot taken at the time of that call.
     */
    public abstract boolean containsProcedureID(String procedureID);
    public abstract boolean canStartWithProcedureID(String procedureID);
    public abstract void startWithProcedureID(String procedureID);
    public abstract void cleanActionResultsData();

    public abstract void receivedResult(HashMap<String, String> results);
    /**
     * The option at index was picked by voice: the answer to didSelectItemAtIndexOnVoiceSelection.
     */
    public abstract void didSelectItemAtIndex(int index);

    /**
     * Result builders that return Strings. The boolean parameter is forwarded unchanged, and its
     * meaning is applied natively.
     */
    public abstract String composeAssessmentResultJson(boolean ignoreAnonymousMode);
    public abstract String composeFullAssessmentResultJson(boolean ignoreAnonymousMode);
    public abstract String composeContentLibraryResultJson(String userJsonString);

    public abstract boolean shouldWaitForVoiceInput();

    /**
     * Static native entry points that need no instance. CppProxy's constructor is private, so Java
     * code outside StateMachine cannot build a proxy directly and relies on createWithJson.
     */
    public static native StateMachine createWithJson(String assessmentString);
    public static native String getServerURLFromRegion(String region);

    /**
     * Concrete subclass backed by a native object. Every override forwards to a private native
     * method, supplying the stored handle as the first argument so the native side knows which
     * object to act on.
     */
    private static final class CppProxy extends StateMachine
    {
        /**
         * Opaque native handle, fixed for the object's lifetime and never zero because the
         * constructor rejects zero.
         */
        private final long nativeRef;
        /**
         * Becomes true once destroy has run, which makes release idempotent. No forwarding method
         * reads it, so callers must stop using the object after destroy: later calls would still
         * pass the old handle.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused with a RuntimeException, so no proxy can exist that
            // forwards calls with handle 0.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the old value and stores true in one atomic step. If destroy runs
            // from a user thread and again from the finalizer, only the first call sees false and
            // calls nativeDestroy; the second does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector reclaims the proxy without an explicit destroy. Because
         * destroy is guarded by the flag, calling it here after an earlier destroy never releases
         * the native object twice.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        /**
         * The pattern shared by all forwarding methods: the public override supplies
         * this.nativeRef and the arguments, and the private native declaration below it is bound
         * to the native implementation.
         */
        public void setAssessment(Assessment assessment) {
            native_setAssessment(this.nativeRef, assessment);
        }
        /**
         * JNI binds this declaration by a name built from the package, the nested class and the
         * method name. Renaming any of them breaks the binding to the native library.
         */
        private native void native_setAssessment(long _nativeRef, Assessment assessment);

        public void setActionExecutor(ActionExecutor actionExecutor) {
            native_setActionExecutor(this.nativeRef, actionExecutor);
        }
        private native void native_setActionExecutor(long _nativeRef, ActionExecutor actionExecutor);

        public void setBuildVersion(String buildVersion) {
            native_setBuildVersion(this.nativeRef, buildVersion);
        }
        private native void native_setBuildVersion(long _nativeRef, String buildVersion);

        public void setSessionID(String sessionID) {
            native_setSessionID(this.nativeRef, sessionID);
        }
        private native void native_setSessionID(long _nativeRef, String sessionID);

        public void setChatMode(boolean isChatMode) {
            native_setChatMode(this.nativeRef, isChatMode);
        }
        private native void native_setChatMode(long _nativeRef, boolean isChatMode);

        public void setAvatarSize(String size) {
            native_setAvatarSize(this.nativeRef, size);
        }
        private native void native_setAvatarSize(long _nativeRef, String size);

        public void setAnonymousMode(boolean anonymousMode) {
            native_setAnonymousMode(this.nativeRef, anonymousMode);
        }
        private native void native_setAnonymousMode(long _nativeRef, boolean anonymousMode);

        public void setAssessmentJsonForProcedureID(String procedureID, String jsonString) {
            native_setAssessmentJsonForProcedureID(this.nativeRef, procedureID, jsonString);
        }
        private native void native_setAssessmentJsonForProcedureID(long _nativeRef, String procedureID, String jsonString);

        public void setConversationsJson(String conversationsJsonString) {
            native_setConversationsJson(this.nativeRef, conversationsJsonString);
        }
        private native void native_setConversationsJson(long _nativeRef, String conversationsJsonString);

        public void setUserSettingsJson(String userSettingsJsonString) {
            native_setUserSettingsJson(this.nativeRef, userSettingsJsonString);
        }
        private native void native_setUserSettingsJson(long _nativeRef, String userSettingsJsonString);

        /**
         * The ArrayList reference is handed to native code as is; the Java side makes no copy of
         * it.
         */
        public void waitAvatarSpeechFinishForStateTypes(ArrayList<StateType> stateTypes) {
            native_waitAvatarSpeechFinishForStateTypes(this.nativeRef, stateTypes);
        }
        private native void native_waitAvatarSpeechFinishForStateTypes(long _nativeRef, ArrayList<StateType> stateTypes);

        public Assessment getAssessment() {
            return native_getAssessment(this.nativeRef);
        }
        private native Assessment native_getAssessment(long _nativeRef);

        public ArrayList<String> getAssessmentNames() {
            return native_getAssessmentNames(this.nativeRef);
        }
        private native ArrayList<String> native_getAssessmentNames(long _nativeRef);

        public ArrayList<String> getAssessmentIcons() {
            return native_getAssessmentIcons(this.nativeRef);
        }
        private native ArrayList<String> native_getAssessmentIcons(long _nativeRef);

        public String getLogoURL() {
            return native_getLogoURL(this.nativeRef);
        }
        private native String native_getLogoURL(long _nativeRef);

        /**
         * The index goes through without a Java-side range check. Negative or too-large values are
         * handled, or not, by native code.
         */
        public String getProcedureIdAtIndex(int index) {
            return native_getProcedureIdAtIndex(this.nativeRef, index);
        }
        private native String native_getProcedureIdAtIndex(long _nativeRef, int index);

        public String getAssessmentTitle() {
            return native_getAssessmentTitle(this.nativeRef);
        }
        private native String native_getAssessmentTitle(long _nativeRef);

        public int getAvatarCode() {
            return native_getAvatarCode(this.nativeRef);
        }
        private native int native_getAvatarCode(long _nativeRef);

        public String getVoiceRecognitionEngine() {
            return native_getVoiceRecognitionEngine(this.nativeRef);
        }
        private native String native_getVoiceRecognitionEngine(long _nativeRef);

        public String getSpeechInputLanguage() {
            return native_getSpeechInputLanguage(this.nativeRef);
        }
        private native String native_getSpeechInputLanguage(long _nativeRef);

        public HashMap<String, String> getOddcastEndpointParams() {
            return native_getOddcastEndpointParams(this.nativeRef);
        }
        private native HashMap<String, String> native_getOddcastEndpointParams(long _nativeRef);

        public HashMap<String, Integer> getTTSParamsForProcedureID(String procedureId) {
            return native_getTTSParamsForProcedureID(this.nativeRef, procedureId);
        }
        private native HashMap<String, Integer> native_getTTSParamsForProcedureID(long _nativeRef, String procedureId);

        public State getCurrentState() {
            return native_getCurrentState(this.nativeRef);
        }
        private native State native_getCurrentState(long _nativeRef);

        public State getPreviousStateWithAvatarText() {
            return native_getPreviousStateWithAvatarText(this.nativeRef);
        }
        private native State native_getPreviousStateWithAvatarText(long _nativeRef);

        public String getPreviousResponse() {
            return native_getPreviousResponse(this.nativeRef);
        }
        private native String native_getPreviousResponse(long _nativeRef);

        /**
         * Progress is a float read fresh on each call; its range is set by native code.
         */
        public float getCurrentProgress() {
            return native_getCurrentProgress(this.nativeRef);
        }
        private native float native_getCurrentProgress(long _nativeRef);

        public String getCurrentDisplayText() {
            return native_getCurrentDisplayText(this.nativeRef);
        }
        private native String native_getCurrentDisplayText(long _nativeRef);

        /**
         * The nested list is whatever the native call constructs. Nothing here copies or caches
         * it, and reading it takes two loops, one over the outer list and one over each inner
         * list.
         */
        public ArrayList<ArrayList<StateActionResult>> getUnsavedActionResults() {
            return native_getUnsavedActionResults(this.nativeRef);
        }
        private native ArrayList<ArrayList<StateActionResult>> native_getUnsavedActionResults(long _nativeRef);

        public boolean getIsCurrentStateUserInput() {
            return native_getIsCurrentStateUserInput(this.nativeRef);
        }
        private native boolean native_getIsCurrentStateUserInput(long _nativeRef);

        public boolean getIsCurrentStateTextInput() {
            return native_getIsCurrentStateTextInput(this.nativeRef);
        }
        private native boolean native_getIsCurrentStateTextInput(long _nativeRef);

        public boolean getIsCurrentStateVoiceInput() {
            return native_getIsCurrentStateVoiceInput(this.nativeRef);
        }
        private native boolean native_getIsCurrentStateVoiceInput(long _nativeRef);

        public boolean getIsCurrentStateWithOptions() {
            return native_getIsCurrentStateWithOptions(this.nativeRef);
        }
        private native boolean native_getIsCurrentStateWithOptions(long _nativeRef);

        public boolean wasAssessmentFinished() {
            return native_wasAssessmentFinished(this.nativeRef);
        }
        private native boolean native_wasAssessmentFinished(long _nativeRef);

        public String getTermsAndConditions() {
            return native_getTermsAndConditions(this.nativeRef);
        }
        private native String native_getTermsAndConditions(long _nativeRef);

        public String generateAudioFilename(String username) {
            return native_generateAudioFilename(this.nativeRef, username);
        }
        private native String native_generateAudioFilename(long _nativeRef, String username);

        public void resetToBeginOfCurrentState() {
            native_resetToBeginOfCurrentState(this.nativeRef);
        }
        private native void native_resetToBeginOfCurrentState(long _nativeRef);

        public void goPreviousState() {
            native_goPreviousState(this.nativeRef);
        }
        private native void native_goPreviousState(long _nativeRef);

        public void pauseStateMachine() {
            native_pauseStateMachine(this.nativeRef);
        }
        private native void native_pauseStateMachine(long _nativeRef);

        public void resumeStateMachine() {
            native_resumeStateMachine(this.nativeRef);
        }
        private native void native_resumeStateMachine(long _nativeRef);

        public void forceFinish() {
            native_forceFinish(this.nativeRef);
        }
        private native void native_forceFinish(long _nativeRef);

        public boolean containsProcedureID(String procedureID) {
            return native_containsProcedureID(this.nativeRef, procedureID);
        }
        private native boolean native_containsProcedureID(long _nativeRef, String procedureID);

        public boolean canStartWithProcedureID(String procedureID) {
            return native_canStartWithProcedureID(this.nativeRef, procedureID);
        }
        private native boolean native_canStartWithProcedureID(long _nativeRef, String procedureID);

        public void startWithProcedureID(String procedureID) {
            native_startWithProcedureID(this.nativeRef, procedureID);
        }
        private native void native_startWithProcedureID(long _nativeRef, String procedureID);

        public void cleanActionResultsData() {
            native_cleanActionResultsData(this.nativeRef);
        }
        private native void native_cleanActionResultsData(long _nativeRef);

        /**
         * The results map goes to native code unchanged. Neither an empty map nor null is rejected
         * on the Java side.
         */
        public void receivedResult(HashMap<String, String> results) {
            native_receivedResult(this.nativeRef, results);
        }
        private native void native_receivedResult(long _nativeRef, HashMap<String, String> results);

        public void didSelectItemAtIndex(int index) {
            native_didSelectItemAtIndex(this.nativeRef, index);
        }
        private native void native_didSelectItemAtIndex(long _nativeRef, int index);

        /**
         * Both compose variants forward the flag verbatim. The proxy stores no anonymous-mode
         * value of its own, so whatever setAnonymousMode set is held natively.
         */
        public String composeAssessmentResultJson(boolean ignoreAnonymousMode) {
            return native_composeAssessmentResultJson(this.nativeRef, ignoreAnonymousMode);
        }
        private native String native_composeAssessmentResultJson(long _nativeRef, boolean ignoreAnonymousMode);

        public String composeFullAssessmentResultJson(boolean ignoreAnonymousMode) {
            return native_composeFullAssessmentResultJson(this.nativeRef, ignoreAnonymousMode);
        }
        private native String native_composeFullAssessmentResultJson(long _nativeRef, boolean ignoreAnonymousMode);

        public String composeContentLibraryResultJson(String userJsonString) {
            return native_composeContentLibraryResultJson(this.nativeRef, userJsonString);
        }
        private native String native_composeContentLibraryResultJson(long _nativeRef, String userJsonString);

        /**
         * Queried from native code on every call, never cached.
         */
        public boolean shouldWaitForVoiceInput() {
            return native_shouldWaitForVoiceInput(this.nativeRef);
        }
        private native boolean native_shouldWaitForVoiceInput(long _nativeRef);

        /**
         * Frees the native object. In this class only destroy calls it, and the atomic flag limits
         * that to one call.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
