// Conversation engine behind com.evvavel.sdk.logic. Plain C++17 with no JNI: jni_bridge.cpp binds
// it to the Java classes. The data formats it reads are described in FORMAT.md.
#pragma once

#include <nlohmann/json.hpp>

#include <deque>
#include <map>
#include <memory>
#include <mutex>
#include <set>
#include <string>
#include <variant>
#include <vector>

namespace evv {

using json = nlohmann::json;
using StrMap = std::map<std::string, std::string>;

// The three enums keep the Java declaration order, and jni_bridge.cpp matches constants by name.
#define EVV_STATE_TYPES(X)                                                                          \
    X(NONE) X(SKIP) X(BUTTONS) X(SPINNER) X(SPINNER_WITH_ID) X(SPINNER_MULTI_SELECT)                \
    X(SPINNER_MULTI_SELECT_WITH_ID) X(TEXT_INPUT) X(SPEECH_INPUT) X(VOICE_SELECT)                   \
    X(GET_DYNAMIC_STATE) X(DO_DYNAMIC_STATE) X(GEO_LOCATION) X(PHONE_CALL) X(INTERIM_SAVE)          \
    X(NHS_CHOICES) X(DOS_LOCATOR_WITH_MAP) X(LINK_BUTTON) X(SKIP_LINK) X(INVOKE_CALLBACK)           \
    X(CALENDAR) X(IMAGE_WITH_BUTTONS) X(VIDEO_WITH_BUTTONS) X(CONTENT_LIBRARY) X(DEVICE_PREPARE)    \
    X(DEVICE_SCAN) X(DEVICE_PAIR) X(DEVICE_READ) X(DEVICE_RESET) X(DEVICE_START)                    \
    X(BLUETOOTH_REQUEST_PERMISSIONS) X(PLUGGABLE_WIDGET) X(CAPTURE) X(OUTPUT) X(GET_CONVERSATION)   \
    X(READ_HEALTH_DATA) X(SUPP_DATA_SELECT) X(GOOGLE_AUTH_TOKEN)

#define EVV_RESULT_TYPES(X)                                                                         \
    X(NONE) X(WAITING) X(AVATAR_SPEECH_COMPLETE) X(DISPLAY_TEXT_DISPLAYS) X(BUTTON_INPUT_COMPLETE)  \
    X(SPINNER_INPUT_COMPLETE) X(SPINNER_WITH_ID) X(SPINNER_MULTI_SELECT)                            \
    X(SPINNER_MULTI_SELECT_WITH_ID) X(TEXT_INPUT_DONE) X(SPEECH_INPUT_DONE) X(VOICE_INPUT_DONE)     \
    X(DYNAMIC_STATE_RETRIEVED) X(DYNAMIC_STATE_SETUP) X(GEOLOCATION_DONE) X(GEOLOCATION_FAILED)     \
    X(PHONE_CALL_PLACED) X(PHONE_CALL_CANCELED) X(INTERIM_SAVE_DONE) X(NHS_CHOICES_COMPLETE)        \
    X(NHS_CHOICES_FAILED) X(DOSLOCATOR_WITH_MAP_DONE) X(WEB_DONE_COMPLETE) X(INVOKE_CALLBACK_DONE)  \
    X(DATE_INPUT_DONE) X(APPREVIEW_COMPLETE) X(APPREVIEW_LATER) X(APPREVIEW_NOTHANKS)               \
    X(SHOW_IMAGE_COMPLETE) X(PLAY_VIDEO_COMPLETE) X(CONTENT_LIBRARY_UPDATE)                         \
    X(CONTENT_LIBRARY_FINISHED) X(DEVICE_PREPARE_DONE) X(DEVICE_PREPARE_ERROR) X(DEVICE_SCAN_FOUND) \
    X(DEVICE_SCAN_ERROR) X(DEVICE_PAIR_PAIRED) X(DEVICE_PAIR_ERROR)                                 \
    X(BT_REQUEST_PERMISSIONS_GRANTED) X(BT_REQUEST_PERMISSIONS_NOT_GRANTED)                         \
    X(BT_REQUEST_PERMISSIONS_ERROR) X(DEVICE_READ_COMPLETE) X(DEVICE_READ_ERROR)                    \
    X(DEVICE_RESET_COMPLETE) X(DEVICE_RESET_ERROR) X(DEVICE_START_COMPLETE) X(DEVICE_START_ERROR)   \
    X(DEVICE_START_NOT_APPLICABLE) X(PLUGGABLE_WIDGET_COMPLETE) X(PLUGGABLE_WIDGET_ERROR)           \
    X(CAPTURE_ERROR) X(CAPTURE_COMPLETE) X(OUTPUT_DONE) X(CONVERSATION_OBTAINED)                    \
    X(HEALTH_DATA_OBTAINED) X(HEALTH_DATA_FAILED) X(GOOGLE_AUTH_TOKEN_OBTAINED)                     \
    X(GOOGLE_AUTH_TOKEN_FAILED)

#define EVV_ERROR_TYPES(X)                                                                          \
    X(NONE) X(BAD_JSON_FORMAT) X(WRONG_JSON_TYPE) X(CONVERSATION_LOGIC_ERROR) X(EMPTY_DATA)         \
    X(WRONG_RECEIVEDRESULT_FORMAT) X(ASSESSMENT_CREATION_FAILURE) X(ASSESSMENT_START_FAILURE)       \
    X(DYNAMIC_STATE_INSERTION_FAILURE)

#define EVV_UPDATE_OPTIONS(X) X(SAVE_RESULT) X(UPDATE_KEYWORDS) X(UPDATE_CONVERSATIONS_LIST)

// ActionExecutor callbacks with their argument kinds: S String, I int, F float, L ArrayList,
// M HashMap, E StateMachineErrorType.
#define EVV_CALLBACKS(X)                                                                            \
    X(setAvatarType, "IIII") X(setAvatarSize, "S") X(addButtons, "L") X(removeButtons, "")          \
    X(didSelectItemAtIndexOnVoiceSelection, "I") X(addTextInputField, "SS")                         \
    X(removeTextInputField, "") X(addDisplayText, "S") X(removeDisplayText, "") X(addCalendar, "") \
    X(removeCalendar, "") X(addContentLibrary, "LS") X(removeContentLibrary, "") X(showImage, "S")  \
    X(removeImage, "") X(playVideo, "S") X(stopPlayingVideo, "") X(addSpinner, "L")                 \
    X(addSpinnerMultiselect, "LL") X(removeSpinner, "") X(addAvatarSpeakText, "S")                  \
    X(stopAvatarSpeaking, "") X(invokeCallback, "M") X(updateProgressBar, "F")                      \
    X(didReceiveDiagnosisData, "SS") X(saveFinalAssessmentResults, "S")                             \
    X(sendAudioDataToServer, "S") X(sendCaptureDataToServer, "S") X(doDynamicState, "")             \
    X(onTextFieldValidationError, "S") X(askServerForDynamicState, "L") X(doInterimSave, "")        \
    X(openWebView, "SF") X(showModalAlert, "LS") X(openNHSViewer, "SS") X(makePhoneCall, "S")       \
    X(devicePrepare, "SSS") X(devicePair, "SSSIS") X(deviceStart, "SSSIS") X(deviceScan, "SSSIS")   \
    X(deviceRead, "SSSIS") X(deviceReset, "SS") X(removeDeviceAwait, "") X(readHealthData, "L")     \
    X(requestForInnerConversation, "S") X(requestGoogleAuthToken, "") X(addPluggabbleWidget, "S")   \
    X(removePluggableWidget, "") X(openSpeechInputStream, "L") X(closeSpeechInputStream, "")        \
    X(getCurrentLocation, "") X(showDosLocatorWithMap, "") X(startCapture, "SS")                    \
    X(showRateDialog, "M") X(finishAssessment, "") X(doContentLibrarySave, "S")                     \
    X(requestBluetoothPermissions, "") X(updateLiveTranscript, "SSL")                               \
    X(didReceiveErrorInStateMachine, "ESS")

#define EVV_ENUM_ITEM(n) n,
#define EVV_NAME_ITEM(n) #n,
#define EVV_CB_ITEM(n, sig) n,
#define EVV_CB_NAME(n, sig) #n,
#define EVV_CB_SIG(n, sig) sig,

enum class SType { EVV_STATE_TYPES(EVV_ENUM_ITEM) COUNT };
enum class RType { EVV_RESULT_TYPES(EVV_ENUM_ITEM) COUNT };
enum class EType { EVV_ERROR_TYPES(EVV_ENUM_ITEM) COUNT };
enum class Upd { EVV_UPDATE_OPTIONS(EVV_ENUM_ITEM) COUNT };
enum class Cb { EVV_CALLBACKS(EVV_CB_ITEM) COUNT };

inline constexpr const char* kStateTypeNames[] = {EVV_STATE_TYPES(EVV_NAME_ITEM)};
inline constexpr const char* kResultTypeNames[] = {EVV_RESULT_TYPES(EVV_NAME_ITEM)};
inline constexpr const char* kErrorTypeNames[] = {EVV_ERROR_TYPES(EVV_NAME_ITEM)};
inline constexpr const char* kUpdateNames[] = {EVV_UPDATE_OPTIONS(EVV_NAME_ITEM)};
inline constexpr const char* kCbNames[] = {EVV_CALLBACKS(EVV_CB_NAME)};
inline constexpr const char* kCbSigs[] = {EVV_CALLBACKS(EVV_CB_SIG)};

// Result keys, as in KeywordManager.java.
inline const std::string kSpokenKey = "__avatar_spoken_status";
inline const std::string kDisplayedKey = "__displayed_prompt_text";
inline const std::string kOptionKey = "__selected_option_index";
inline const std::string kInputModeKey = "__input_mode";
inline const std::string kIndicesKey = "__selected_indices_array";
inline const std::string kTextKey = "__user_text_input";
inline const std::string kSpeechKey = "__user_speech_input";
inline const std::string kFinalSpeechKey = "__final_speech_result";
inline const std::string kAudioKey = "__audio_data";
inline const std::string kEmptyResult = "{}";  // waits for an empty result map

struct ErrArg {
    EType type;
};
using Arg = std::variant<std::string, int, float, std::vector<std::string>, std::vector<int>, StrMap,
                         std::vector<StrMap>, ErrArg>;

// One callback to run: on the ActionExecutor, or (data) DataExecutor.addStateRecord.
struct Cmd {
    bool data = false;
    Cb cb = Cb::COUNT;
    std::vector<Arg> args;
};

// Receives commands; jni_bridge.cpp forwards them to a Java executor.
struct Sink {
    virtual ~Sink() = default;
    virtual void run(const Cmd& cmd) = 0;
};

// Builds the callback for one entry action (values[0] is its name). await gets the result key the
// engine then waits for ("" for none, kEmptyResult for an empty map). False for an unknown name.
bool actionCall(const std::vector<std::string>& values, Cmd& cmd, std::string& await, RType& ok);
bool isFailureValue(const std::string& value);
std::string nowIso();
double nowUnix();
int toInt(const std::string& text, int fallback);

// Process-wide stores behind KeywordManager: user info, user attributes, the answers of the
// running conversation and the DataExecutor.
class Keywords {
public:
    static Keywords& get();
    void setJson(bool attributes, const std::string& text);
    void setValue(bool attributes, const std::string& key, const std::string& value);
    std::string value(bool attributes, const std::string& key, bool isPath);
    void setAnswers(StrMap answers);
    // Replaces every {{key}} with an answer, else a user info path, else a user attribute path.
    std::string resolve(const std::string& text);
    json userInfo();
    std::string userId();
    void setDataSink(std::shared_ptr<Sink> sink);
    std::shared_ptr<Sink> dataSink();

private:
    std::string lookup(const std::string& key);
    std::mutex mutex_;
    json info_ = json::object(), attributes_ = json::object();
    StrMap answers_;
    std::shared_ptr<Sink> dataSink_;
};

struct StateDef {
    int id = 0;
    std::string name, avatar, display, chat, placeholder, supp;
    SType type = SType::SKIP;
    std::vector<std::string> choices, choiceIds;
    std::vector<int> branches;
    int next = -1;  // -1 ends the conversation
    json params = json::object();
    std::vector<std::vector<std::string>> actions;

    std::string param(const char* key) const;
    std::vector<std::string> paramList(const char* key) const;
};

class Assessment {
public:
    // Parses a conversation file (object with "states") or, for inserts, a state array or a single
    // state. Returns null and sets err on failure.
    static std::shared_ptr<Assessment> parse(const std::string& text, std::string& err, EType& errType);

    std::string procedureId, title;
    json tts = json::object();

    int count();
    std::shared_ptr<const StateDef> at(int index);
    std::vector<std::shared_ptr<const StateDef>> all();
    int indexOfId(int id);
    void add(std::shared_ptr<StateDef> state);
    int depth(int index);
    int maxDepth();
    std::vector<std::string> speechTexts(int stateId, int depth);
    // Appends states parsed from text, their ids moved past the existing ones; a transition that
    // ends the inserted part goes to returnId. Returns the first inserted index or -1.
    int insert(const std::string& text, int returnId, std::string& err);
    void addBlockers(const std::vector<SType>& types);
    bool blocks(SType type);

private:
    void computeDepths();
    std::mutex mutex_;
    std::vector<std::shared_ptr<const StateDef>> states_;
    std::vector<int> depths_;
    std::set<SType> blockers_;
};

struct ActionResult {
    explicit ActionResult(RType resultType = RType::NONE) : type(resultType) {}
    RType type;
    int options = 0;  // bits of Upd
    std::string value, description, audio, name, timestamp, avatarSize, stateName;
    std::vector<std::string> info;
    double unixtime = 0;
};

class Engine {
public:
    explicit Engine(const std::string& conversationsJson);
    ~Engine();

    void setConversationsJson(const std::string& text);
    void setUserSettingsJson(const std::string& text);
    void setAssessmentJson(const std::string& procedureId, const std::string& text);
    void setAssessment(std::shared_ptr<Assessment> assessment);
    void setSink(std::shared_ptr<Sink> sink);
    void setText(const std::string& what, const std::string& value);  // buildVersion, sessionID, avatarSize
    void setFlag(const std::string& what, bool value);                // chatMode, anonymousMode
    void setBlockers(const std::vector<SType>& types);

    std::shared_ptr<Assessment> assessment();
    std::vector<std::string> listField(const char* key);
    std::string config(const char* key, const std::string& fallback);
    int avatarCode();
    std::string procedureIdAt(int index);
    std::string title();
    StrMap oddcastParams();
    std::map<std::string, int> ttsParams(const std::string& procedureId);
    bool contains(const std::string& procedureId);
    bool canStart(const std::string& procedureId);

    std::shared_ptr<const StateDef> currentState();
    std::shared_ptr<const StateDef> previousStateWithAvatarText(std::string* response);
    float progress();
    std::string currentDisplayText();
    std::vector<std::vector<ActionResult>> unsavedResults();
    bool currentIs(const char* what);  // userInput, textInput, voiceInput, withOptions
    bool finished();
    bool shouldWaitForVoiceInput();
    std::string audioFilename(const std::string& user);
    std::string compose(bool ignoreAnonymousMode, bool full);
    std::string composeContentLibrary(const std::string& userJson);
    void cleanResults();

    void receivedResult(StrMap result);
    void start(const std::string& procedureId);
    void selectIndex(int index);
    void goPrevious();
    void resetCurrent();
    void pause();
    void resume();
    void forceFinish();

private:
    struct Node;
    struct Event {
        enum Kind { RESULT, START, SELECT, BACK, RESET } kind;
        StrMap map;
        std::string text;
        int index = 0;
    };

    void post(Event event);
    void drain();
    void handle(Event& event);
    void emit(Cb cb, std::vector<Arg> args = {});
    void error(EType type, const std::string& where, const std::string& message);
    std::shared_ptr<Assessment> find(const std::string& procedureId);
    bool listed(const std::string& procedureId);
    void startLocked(const std::string& procedureId);
    void enter(int index);
    void run();
    bool advance(Node& node);
    bool showInput(Node& node);
    void hideInput(Node& node);
    void onResult(const StrMap& result);
    void onInput(Node& node, const StrMap& result);
    void onAwaited(Node& node, const StrMap& result);
    void choose(Node& node, const std::string& indexText, const std::string& mode);
    void complete(Node& node, ActionResult result, int branch, bool answered);
    void finishLocked();
    void stopLocked();
    void restart(size_t historyIndex);
    void rebuildAnswers();
    std::string composeLocked(bool ignoreAnonymousMode, bool full);

    std::mutex mutex_;
    json list_ = json::object(), settings_ = json::object();
    std::map<std::string, std::shared_ptr<Assessment>> byProcedure_;
    std::map<std::string, std::pair<EType, std::string>> procedureErrors_;
    std::shared_ptr<Assessment> explicit_, current_;
    std::string procedureId_, buildVersion_, sessionId_, avatarSize_ = "big", started_;
    bool chatMode_ = false, anonymous_ = false;
    std::set<SType> blockers_;
    std::vector<Node> history_;
    int next_ = -1;
    bool running_ = false, finished_ = false, stopped_ = false, paused_ = false;
    std::vector<std::vector<ActionResult>> unsaved_;
    std::shared_ptr<Sink> sink_;
    std::deque<Event> queue_;
    std::vector<Cmd> out_;
    bool dispatching_ = false;
};

}  // namespace evv
