/*
 * Collects fixed string keys, each starting with "__", together with static native functions that
 * parse key and logic expressions and read or write user-info and user-attribute values. Because
 * every function is static, callers use them without an instance. setDataExecutor hands a
 * DataExecutor to the native side. The nested CppProxy adds only a native handle and its release
 * logic, because KeywordManager declares no abstract methods for it to implement.
 */
package com.evvavel.sdk.logic;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class KeywordManager {

    /**
     * These are public static final String constants, so Java callers inline their values at
     * compile time; a changed value takes effect in a caller only after that caller is recompiled.
     */
    public static final String USER_SPEECH_INPUT_KEY = "__user_speech_input";
    public static final String INPUT_MODE_KEY = "__input_mode";
    public static final String TIME_SPENT_KEY = "__time_spent";

    public static final String GOOGLE_AUTH_TOKEN_STATUS_KEY = "__auth_token_status";
    public static final String GOOGLE_AUTH_TOKEN_VALUE_KEY = "__auth_token_value";

    // Display
    public static final String SHOWED_DISPLAY_TEXT_KEY = "__displayed_prompt_text";

    // Keywords for calendar picker.
    public static final String CALENDAR_DATE_KEY = "__calendar_date";

    // Option select.
    public static final String SELECTED_OPTION_INDEX_KEY = "__selected_option_index";

    // Keyword for string TextInputField
    public static final String USER_TEXT_INPUT_KEY = "__user_text_input";

    /**
     * Unlike the neighbouring keys, these names are declared without a grouping comment.
     */
    public static final String SELECTED_INDICES_ARRAY_KEY = "__selected_indices_array";

    public static final String FINAL_SPEECH_RESULT_KEY = "__final_speech_result";

    // Modal
    public static final String NHS_VIEWER_RESULT_KEY = "__nhs_viewer_result";
    public static final String PHONE_CALL_RESULT_KEY = "__phone_call_result";

    // Get Server Response
    public static final String SERVER_RESPONSE_KEY = "__server_response";

    // Audio messages keys
    public static final String AUDIO_DATA_KEY = "__audio_data";

    // Capture messages keys
    public static final String CAPTURE_DATA_KEY = "__capture_data";
    public static final String CAPTURE_RESULT_KEY = "__capture_result";


    // Devices
    public static final String DEVICE_DESCRIPTION_KEY = "__device_description"; // Use as an target key
    /**
     * Marked as a target key, like DEVICE_DESCRIPTION_KEY above.
     */
    public static final String DEVICE_VALUE_KEY = "__device_value"; // Use as an target key
    public static final String DEVICE_STATUS_KEY = "__device_status";

    // Health keys
    public static final String HEALTH_RESULT_KEY = "__health_result";
    public static final String HEALTH_DESCRIPTION_KEY = "__health_description";
    public static final String HEALTH_VALUES_KEY = "__health_values";


    // Referer ID set
    public static final String RELATED_STATE_ID_KEY = "__related_state_id";

    // Pluggable widget
    public static final String PLUGGABLE_WIDGET_RESULT_KEY = "__pluggable_widget_result";
    public static final String PLUGGABLE_WIDGET_DESCRIPTION_KEY = "__pluggable_widget_description";

    // Location keys
    public static final String LOCATION_LATITUDE_KEY = "__location_latitude";
    public static final String LOCATION_LONGITUDE_KEY = "__location_longitude";
    public static final String DOS_LOCATOR_RESULT_KEY = "__dos_locator_with_map_result";

    public static final String AVATAR_SPOKEN_STATUS_KEY = "__avatar_spoken_status";

    // Web view
    public static final String WEB_VIEW_RESULT_KEY = "__web_view_result";

    public static final String CONTENT_LIBRARY_UPDATE_KEY = "__content_library_update";
    public static final String CONTENT_LIBRARY_FINISH_KEY = "__content_library_finish";

    public static final String RATE_DIALOG_RESULT_KEY = "__rate_dialog_result";

    public static final String IMAGE_DISPLAY_KEY = "__image_display";
    public static final String VIDEO_DISPLAY_KEY = "__video_display";

    /**
     * Both parsers take a single string and return a string produced natively.
     */
    public static native String parseKeyExpression(String keyExpression);
    public static native String parseLogicExpression(String logicString);

    /**
     * User-info values can be read by a single key or by a key path, and written as one key/value
     * pair or as a whole JSON string.
     */
    public static native String getValueForUserInfoKey(String key);
    public static native String getValueForUserInfoKeyPath(String keyPath);
    public static native void setKeyValuePairForUserInfo(String key, String value);
    public static native void setJsonForUserInfo(String jsonString);
    /**
     * The same four operations as the user-info group above, applied to user attributes instead.
     */
    public static native String getValueForUserAttributesKey(String key);
    public static native String getValueForUserAttributesKeyPath(String keyPath);
    public static native void setKeyValuePairForUserAttributes(String key, String value);
    public static native void setJsonForUserAttributes(String jsonString);
    /**
     * Passes the executor object to native code; this class keeps no Java reference to it.
     */
    public static native void setDataExecutor(DataExecutor dataExecutorHandler);

    /** @noinspection JniMissingFunction*/
    private static final class CppProxy extends KeywordManager
    {
        /**
         * Ensures nativeDestroy runs at most once, even when destroy is called both explicitly and
         * from finalize.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private final long nativeRef;

        /**
         * A zero handle is refused, so every proxy refers to a real native object.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * The first caller sees false from getAndSet and releases the handle; any later or
         * concurrent caller sees true and skips the release.
         */
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Acts as a fallback release when the proxy is collected without an explicit destroy.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        /**
         * Frees the native object behind the handle; only destroy reaches it.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
