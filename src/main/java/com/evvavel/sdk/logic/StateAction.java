/*
 * Declares what a conversation state action exposes to Java, plus shared string constants used as
 * statuses, keys, field types and method names. Concrete behaviour sits behind the native static
 * factories. The private CppProxy subclass wraps an opaque native handle and forwards each
 * abstract call to a matching native method along with that handle. The proxy releases the handle
 * at most once, whether destroy is called directly or later from finalize.
 */
package com.evvavel.sdk.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StateAction {

    // State actions
    public static final String DEVICE_PAIRING_ONLY = "PAIRING_ONLY";
    public static final String DEVICE_ALL_PREPARATIONS = "ALL_PREPARATIONS";

    /**
     * Outcome statuses as plain lowercase strings; any code that matches on them must use these
     * exact spellings.
     */
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String TIMEOUT = "timeout";
    public static final String CANCELLED = "cancelled";

    public static final String VOICE = "voice";
    /**
     * The constant is named MANUAL but its value is "text", so comparisons against incoming data
     * must use "text".
     */
    public static final String MANUAL = "text";

    public static final String BIG = "big";
    public static final String SMALL = "small";

    // Getting values for states
    public static final String CAPTURE_QUALITY_LOW = "low";
    public static final String CAPTURE_QUALITY_MEDIUM = "medium";
    public static final String CAPTURE_QUALITY_HIGH = "high";

    public static final String CAPTURE_TYPE_IMAGE = "image";
    public static final String CAPTURE_TYPE_VIDEO = "video";

    /**
     * This is the four-character text NULL, an ordinary string and not a Java null reference.
     */
    public static final String VOICE_RESULT_NONE = "NULL";

    public static final String PWIDGET_INTERIM_SAVE = "INTERIM_SAVE";
    public static final String PWIDGET_SAVE_AND_CONTINUE = "SAVE_AND_CONTINUE";
    public static final String PWIDGET_INSERT_CONVERSATION = "INSERT_CONVERSATION";

    public static final String DYNAMIC_STATE_FAIL = "####FAIL####";

    public static final String ONLY_FOR_SAVE = "Only for save";

    public static final String REVIEW_TITLE_KEY = "ReviewTitle";
    public static final String REVIEW_MESSAGE_KEY = "ReviewMessage";

    public static final String APPREVIEW_COMPLETE = "APPREVIEW_COMPLETE";
    public static final String APPREVIEW_LATER = "APPREVIEW_LATER";
    public static final String APPREVIEW_NOTHANKS = "APPREVIEW_NOTHANKS";

    public static final String NO_DATA = "no_data";
    public static final String NOT_APPLICABLE = "not_applicable";

    //Values for text field types
    public static final String TEXT_FIELD_TYPE_EMAIL = "Email";
    public static final String TEXT_FIELD_TYPE_POST_CODE = "PostCode";
    public static final String TEXT_FIELD_TYPE_PHONE_NUMBER = "PhoneNumber";

    //Text errors used when validation fails
    public static final String TEXT_FIELD_ERROR_INVALID_EMAIL = "Invalid email";
    public static final String TEXT_FIELD_ERROR_PHONE_DIGITS_COUNT = "Phone number must be 10 or 11 digits";
    public static final String TEXT_FIELD_ERROR_INVALID_POSTCODE = "Invalid UK postcode";
    public static final String TEXT_FIELD_ERROR_PHONE_USE_ONLY_DIGITS = "Only use digits";

    // Methods from which we expect results.
    public static final String DID_SELECT_ITEM_BY_VOICE_METHOD = "didSelectItemByVoice";

    public static final String SHOW_MODAL_ALERT_METHOD = "showModalAlert";
    public static final String UPDATE_LIVE_TRANSCRIPT_METHOD = "updateLiveTranscript";
    public static final String CHANGE_AVATAR = "changeAvatar";
    public static final String SET_AVATAR_TYPE_METHOD = "setAvatarType";
    public static final String SET_AVATAR_SIZE_METHOD = "setAvatarSize";

    public static final String OPEN_NHS_VIEWER_METHOD = "openNHSViewer";
    public static final String OPEN_WEB_VIEW_METHOD = "openWebView";

    public static final String SAVE_CONTENT_LIBRARY_METHOD = "saveContentLibrary";

    public static final String ASSIGN_CONVERSATION = "assignConversationToUser";
    public static final String UNASSIGN_CONVERSATION = "unassignConversationToUser";

    // Key names for multiple info passed into invokeCallback().
    public static final String INVOKE_CALLBACK_ID_KEY = "callbackID";                       // specify callbackID as String;
    public static final String INVOKE_CALLBACK_TEMPLATE_ID_KEY = "templateID";              // specify templateID as String;
    public static final String INVOKE_CALLBACK_PAYLOAD_DATA_KEY = "payloadData";            // specify payloadData as String;

    public static final String TTS_PARAM_LANGUAGE_ID  = "language_id";
    public static final String TTS_PARAM_VOICE_ENGINE = "voice_engine";
    public static final String TTS_PARAM_VOICE_ID     = "voice_id";

    // Data passed into health invoke callback.
    public static final String HEALTH_DATA_TYPE_KEY = "measurement";
    public static final String HEALTH_DATE_KEY = "date";
    public static final String HEALTH_STEPS_COUNT = "StepsCount";

    /**
     * CppProxy implements each abstract method below by forwarding directly to native code along
     * with its handle; any other subclass must supply its own behaviour.
     */
    public abstract void doAction(ActionExecutor executor);

    /**
     * Takes results as string key/value pairs and returns a StateActionResult; in CppProxy the
     * whole map is passed to native code unchanged.
     */
    public abstract StateActionResult onResult(HashMap<String, String> info);

    public abstract void finish();

    public abstract ArrayList<String> getValuesList();

    public abstract void setValuesList(ArrayList<String> valuesList);

    public abstract String actionName();

    /**
     * Implemented in native code: a library that provides these symbols must be loaded before any
     * of them is called, or the JVM throws UnsatisfiedLinkError.
     */
    public static native StateAction createWithText(String action);

    public static native StateAction createWithParams(ArrayList<String> valuesList);

    public static native StateAction create();

    public static native String className();

    public static native boolean shouldUpdateConversationsList(String action);

    /**
     * Java-side handle to an object owned by native code. nativeRef is an opaque long that is
     * passed back on every call and is never read by Java itself.
     */
    private static final class CppProxy extends StateAction {

        private final long nativeRef;
        /**
         * Starts false and is flipped to true once, so only the first destroy call reaches
         * nativeDestroy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * The constructor is private, so only code with access to it, such as JNI code, can create
         * proxies. A zero handle is rejected at once, so no proxy ever holds zero.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet atomically returns the previous value. If two threads call destroy
            // together, exactly one sees false and frees the handle. For example, destroy()
            // followed by finalize() makes a single nativeDestroy call.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed)
                nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object when the collector finalizes the proxy, in case destroy was
         * never called. The atomic flag makes an earlier explicit destroy harmless here.
         */
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public String actionName() {
            return native_actionName(this.nativeRef);
        }

        @Override
        public ArrayList<String> getValuesList() {
            return native_getValuesList(this.nativeRef);
        }

        @Override
        public void setValuesList(ArrayList<String> valuesList) {
            native_setValuesList(this.nativeRef, valuesList);
        }

        @Override
        public void doAction(ActionExecutor executor) {
            native_doAction(this.nativeRef, executor);
        }

        @Override
        public StateActionResult onResult(HashMap<String, String> info) {
            return native_onResult(this.nativeRef, info);
        }

        @Override
        public void finish() {
            native_finish(this.nativeRef);
        }

        /**
         * Native counterparts of the methods above; each takes the stored handle as its first
         * argument so the native side can find the wrapped object.
         */
        private native void nativeDestroy(long nativeRef);
        private native String native_actionName(long nativeRef);
        private native ArrayList<String> native_getValuesList(long nativeRef);
        private native void native_setValuesList(long nativeRef, ArrayList<String> valuesList);
        private native void native_doAction(long nativeRef, ActionExecutor executor);
        private native StateActionResult native_onResult(long nativeRef, HashMap<String, String> info);
        private native void native_finish(long nativeRef);
    }
}
