// The state machine: walks a conversation, drives the ActionExecutor and records the answers.
//
// Every change goes through one queue. The thread that finds the queue idle drains it: it handles
// one event under the mutex, which only collects commands, then runs those commands with the
// mutex released. A callback that calls receivedResult (or another entry point) again only queues
// its event, which the draining loop handles next, so re-entry neither recurses nor deadlocks.
#include "engine.hpp"

#include <algorithm>
#include <cctype>
#include <regex>

namespace evv {

namespace {

enum class Family { PASS, SKIP, CHOICE, MULTI, TEXT, SPEECH, VOICE, AWAIT };

Family family(SType t) {
    switch (t) {
    case SType::NONE: case SType::INVOKE_CALLBACK: case SType::OUTPUT: return Family::PASS;
    case SType::SKIP: return Family::SKIP;
    case SType::BUTTONS: case SType::SPINNER: case SType::SPINNER_WITH_ID: case SType::LINK_BUTTON:
    case SType::IMAGE_WITH_BUTTONS: case SType::VIDEO_WITH_BUTTONS: case SType::SUPP_DATA_SELECT:
        return Family::CHOICE;
    case SType::SPINNER_MULTI_SELECT: case SType::SPINNER_MULTI_SELECT_WITH_ID: return Family::MULTI;
    case SType::TEXT_INPUT: return Family::TEXT;
    case SType::SPEECH_INPUT: return Family::SPEECH;
    case SType::VOICE_SELECT: return Family::VOICE;
    default: return Family::AWAIT;
    }
}

struct Spec {
    const char* key;  // result key an AWAIT state waits for
    RType ok, fail;
};

Spec spec(SType t) {
    using S = SType;
    using R = RType;
    switch (t) {
    case S::SKIP: return {"", R::AVATAR_SPEECH_COMPLETE, R::NONE};
    case S::SPINNER: return {"", R::SPINNER_INPUT_COMPLETE, R::NONE};
    case S::SPINNER_WITH_ID: return {"", R::SPINNER_WITH_ID, R::NONE};
    case S::SPINNER_MULTI_SELECT: return {"", R::SPINNER_MULTI_SELECT, R::NONE};
    case S::SPINNER_MULTI_SELECT_WITH_ID: return {"", R::SPINNER_MULTI_SELECT_WITH_ID, R::NONE};
    case S::TEXT_INPUT: return {"", R::TEXT_INPUT_DONE, R::NONE};
    case S::SPEECH_INPUT: return {"", R::SPEECH_INPUT_DONE, R::NONE};
    case S::VOICE_SELECT: return {"", R::VOICE_INPUT_DONE, R::NONE};
    case S::INVOKE_CALLBACK: return {"", R::INVOKE_CALLBACK_DONE, R::NONE};
    case S::OUTPUT: return {"", R::OUTPUT_DONE, R::NONE};
    case S::GET_DYNAMIC_STATE: return {"__server_response", R::DYNAMIC_STATE_RETRIEVED, R::NONE};
    case S::DO_DYNAMIC_STATE: return {"__server_response", R::DYNAMIC_STATE_SETUP, R::NONE};
    case S::GEO_LOCATION: return {"__location_latitude", R::GEOLOCATION_DONE, R::GEOLOCATION_FAILED};
    case S::PHONE_CALL: return {"__phone_call_result", R::PHONE_CALL_PLACED, R::PHONE_CALL_CANCELED};
    case S::INTERIM_SAVE: return {"__server_response", R::INTERIM_SAVE_DONE, R::INTERIM_SAVE_DONE};
    case S::NHS_CHOICES: return {"__nhs_viewer_result", R::NHS_CHOICES_COMPLETE, R::NHS_CHOICES_FAILED};
    case S::DOS_LOCATOR_WITH_MAP:
        return {"__dos_locator_with_map_result", R::DOSLOCATOR_WITH_MAP_DONE, R::DOSLOCATOR_WITH_MAP_DONE};
    case S::SKIP_LINK: return {"__web_view_result", R::WEB_DONE_COMPLETE, R::WEB_DONE_COMPLETE};
    case S::CALENDAR: return {"__calendar_date", R::DATE_INPUT_DONE, R::DATE_INPUT_DONE};
    case S::CONTENT_LIBRARY:
        return {"__content_library_finish", R::CONTENT_LIBRARY_FINISHED, R::CONTENT_LIBRARY_FINISHED};
    case S::DEVICE_PREPARE: return {"__device_status", R::DEVICE_PREPARE_DONE, R::DEVICE_PREPARE_ERROR};
    case S::DEVICE_SCAN: return {"__device_status", R::DEVICE_SCAN_FOUND, R::DEVICE_SCAN_ERROR};
    case S::DEVICE_PAIR: return {"__device_status", R::DEVICE_PAIR_PAIRED, R::DEVICE_PAIR_ERROR};
    case S::DEVICE_READ: return {"__device_status", R::DEVICE_READ_COMPLETE, R::DEVICE_READ_ERROR};
    case S::DEVICE_RESET: return {"__device_status", R::DEVICE_RESET_COMPLETE, R::DEVICE_RESET_ERROR};
    case S::DEVICE_START: return {"__device_status", R::DEVICE_START_COMPLETE, R::DEVICE_START_ERROR};
    case S::BLUETOOTH_REQUEST_PERMISSIONS:
        return {"__device_status", R::BT_REQUEST_PERMISSIONS_GRANTED, R::BT_REQUEST_PERMISSIONS_NOT_GRANTED};
    case S::PLUGGABLE_WIDGET:
        return {"__pluggable_widget_result", R::PLUGGABLE_WIDGET_COMPLETE, R::PLUGGABLE_WIDGET_ERROR};
    case S::CAPTURE: return {"__capture_result", R::CAPTURE_COMPLETE, R::CAPTURE_ERROR};
    case S::GET_CONVERSATION: return {"__server_response", R::CONVERSATION_OBTAINED, R::NONE};
    case S::READ_HEALTH_DATA: return {"__health_result", R::HEALTH_DATA_OBTAINED, R::HEALTH_DATA_FAILED};
    case S::GOOGLE_AUTH_TOKEN:
        return {"__auth_token_status", R::GOOGLE_AUTH_TOKEN_OBTAINED, R::GOOGLE_AUTH_TOKEN_FAILED};
    default: return {"", R::BUTTON_INPUT_COMPLETE, R::NONE};
    }
}

bool interactive(SType t) {
    Family f = family(t);
    return f == Family::CHOICE || f == Family::MULTI || f == Family::TEXT || f == Family::SPEECH ||
           f == Family::VOICE || t == SType::CALENDAR;
}

std::string get(const StrMap& m, const std::string& key, const std::string& fallback = "") {
    auto it = m.find(key);
    return it == m.end() ? fallback : it->second;
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n");
    return b == std::string::npos ? "" : s.substr(b, s.find_last_not_of(" \t\r\n") - b + 1);
}

std::string join(const std::vector<std::string>& parts, const char* separator) {
    std::string out;
    for (size_t i = 0; i < parts.size(); ++i) out += (i ? separator : "") + parts[i];
    return out;
}

// One field of every entry of the list's "conversations".
std::vector<std::string> fieldOfEntries(const json& list, const char* key) {
    std::vector<std::string> out;
    auto it = list.find("conversations");
    if (it != list.end() && it->is_array())
        for (const auto& entry : *it) {
            const json value = entry.is_object() && entry.contains(key) ? entry[key] : json();
            out.push_back(value.is_string() ? value.get<std::string>() : value.is_null() ? "" : value.dump());
        }
    return out;
}

std::string resolve(const std::string& s) { return Keywords::get().resolve(s); }

std::vector<std::string> resolveAll(std::vector<std::string> values) {
    for (auto& v : values) v = resolve(v);
    return values;
}

// Lower case, with ASCII punctuation turned into single spaces.
std::string normalize(const std::string& s) {
    std::string out;
    for (unsigned char c : s) {
        bool keep = c >= 0x80 || std::isalnum(c);
        if (keep) out += static_cast<char>(std::tolower(c));
        else if (!out.empty() && out.back() != ' ') out += ' ';
    }
    return trim(out);
}

// The choice the words name: an exact match, else the longest choice heard as whole words.
int matchChoice(const std::vector<std::string>& choices, const std::string& heard) {
    std::string h = " " + normalize(heard) + " ";
    int best = -1;
    size_t bestLength = 0;
    for (size_t i = 0; i < choices.size(); ++i) {
        std::string c = normalize(resolve(choices[i]));
        if (c.empty()) continue;
        if (h == " " + c + " ") return static_cast<int>(i);
        if (h.find(" " + c + " ") != std::string::npos && c.size() > bestLength) {
            best = static_cast<int>(i);
            bestLength = c.size();
        }
    }
    return best;
}

// The StateAction constants for text field types and their errors.
std::string validate(const std::string& fieldType, const std::string& value) {
    if (fieldType == "Email") {
        static const std::regex email(R"(^[^@\s]+@[^@\s]+\.[^@\s]+$)");
        return std::regex_match(value, email) ? "" : "Invalid email";
    }
    if (fieldType == "PhoneNumber") {
        std::string digits;
        for (size_t i = 0; i < value.size(); ++i) {
            char c = value[i];
            if (c == ' ' || c == '-' || c == '(' || c == ')' || (c == '+' && i == 0)) continue;
            if (c < '0' || c > '9') return "Only use digits";
            digits += c;
        }
        return digits.size() == 10 || digits.size() == 11 ? "" : "Phone number must be 10 or 11 digits";
    }
    if (fieldType == "PostCode") {
        static const std::regex postcode(R"(^[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}$)", std::regex::icase);
        return std::regex_match(value, postcode) ? "" : "Invalid UK postcode";
    }
    return "";
}

}  // namespace

struct Engine::Node {
    enum Phase { ACTIONS, PRE, DISPLAY, SPEECH, INPUT, DONE };
    enum class Wait { NONE, KEY, SPEECH, INPUT };
    int index = -1;
    std::shared_ptr<const StateDef> st;
    Phase phase = ACTIONS;
    Wait wait = Wait::NONE;
    std::string waitKey;
    RType waitType = RType::NONE;
    size_t actionPos = 0;
    bool speechDone = false, answered = false, shown = false, media = false;
    int choice = -1;
    std::string response, value, inputMode;
    ActionResult answer;
    std::vector<ActionResult> results;
    StrMap outputs;
    float progress = 0;
};

Engine::Engine(const std::string& conversationsJson) { setConversationsJson(conversationsJson); }

Engine::~Engine() = default;

// ---- Setters and getters ----

void Engine::setConversationsJson(const std::string& text) {
    json parsed = json::parse(text, nullptr, false);
    std::lock_guard<std::mutex> lock(mutex_);
    if (parsed.is_object()) list_ = parsed;  // a bad list keeps the previous one
}

void Engine::setUserSettingsJson(const std::string& text) {
    json parsed = json::parse(text, nullptr, false);
    std::lock_guard<std::mutex> lock(mutex_);
    settings_ = parsed.is_object() ? parsed : json::object();
}

void Engine::setAssessmentJson(const std::string& procedureId, const std::string& text) {
    std::string err;
    EType type = EType::NONE;
    auto assessment = Assessment::parse(text, err, type);
    std::lock_guard<std::mutex> lock(mutex_);
    if (assessment) {
        if (assessment->procedureId.empty()) assessment->procedureId = procedureId;
        byProcedure_[procedureId] = assessment;
        procedureErrors_.erase(procedureId);
    } else {
        byProcedure_.erase(procedureId);
        procedureErrors_[procedureId] = {type, err};
    }
}

void Engine::setAssessment(std::shared_ptr<Assessment> assessment) {
    std::lock_guard<std::mutex> lock(mutex_);
    explicit_.swap(assessment);
}

void Engine::setSink(std::shared_ptr<Sink> sink) {
    std::lock_guard<std::mutex> lock(mutex_);
    sink_.swap(sink);
}  // the old sink is released after the lock

void Engine::setText(const std::string& what, const std::string& value) {
    std::lock_guard<std::mutex> lock(mutex_);
    (what == "buildVersion" ? buildVersion_ : what == "sessionID" ? sessionId_ : avatarSize_) = value;
}

void Engine::setFlag(const std::string& what, bool value) {
    std::lock_guard<std::mutex> lock(mutex_);
    (what == "chatMode" ? chatMode_ : anonymous_) = value;
}

void Engine::setBlockers(const std::vector<SType>& types) {
    std::lock_guard<std::mutex> lock(mutex_);
    blockers_ = std::set<SType>(types.begin(), types.end());
}

std::shared_ptr<Assessment> Engine::assessment() {
    std::lock_guard<std::mutex> lock(mutex_);
    if (current_) return current_;
    return explicit_ ? explicit_ : std::make_shared<Assessment>();
}

std::vector<std::string> Engine::listField(const char* key) {
    std::lock_guard<std::mutex> lock(mutex_);
    return fieldOfEntries(list_, key);
}

std::string Engine::config(const char* key, const std::string& fallback) {
    std::lock_guard<std::mutex> lock(mutex_);
    for (const json* source : {&settings_, &list_}) {
        auto it = source->find(key);
        if (it != source->end() && !it->is_null()) return it->is_string() ? it->get<std::string>() : it->dump();
    }
    return fallback;
}

int Engine::avatarCode() { return toInt(config("avatar_code", "0"), 0); }

std::string Engine::procedureIdAt(int index) {
    auto ids = listField("procedure_id");
    return index >= 0 && index < static_cast<int>(ids.size()) ? ids[index] : "";
}

std::string Engine::title() {
    std::string procedureId;
    {
        std::lock_guard<std::mutex> lock(mutex_);
        if (current_ && !current_->title.empty()) return current_->title;
        procedureId = procedureId_;
    }
    auto ids = listField("procedure_id");
    auto names = listField("name");
    for (size_t i = 0; i < ids.size(); ++i)
        if (ids[i] == procedureId) return names[i];
    return "";
}

StrMap Engine::oddcastParams() {
    // The defaults are StateMachine.ODDCAST_ENDPOINT and ODDCAST_SUFFIX, joined by "/".
    return {{"__oddcast_endpoint_url", config("oddcast_endpoint_url", "https://cache-a.oddcast.com/")},
            {"__oddcast_suffix", config("oddcast_suffix", "tts/gen.php?")}};
}

std::map<std::string, int> Engine::ttsParams(const std::string& procedureId) {
    json tts = json::object();
    {
        std::lock_guard<std::mutex> lock(mutex_);
        auto it = byProcedure_.find(procedureId);
        if (it != byProcedure_.end()) tts = it->second->tts;
        auto list = list_.find("conversations");
        if (tts.empty() && list != list_.end() && list->is_array())
            for (const auto& entry : *list)
                if (entry.is_object() && entry.value("procedure_id", json()) == procedureId && entry.contains("tts"))
                    tts = entry["tts"];
    }
    std::map<std::string, int> out;
    for (const char* key : {"voice_id", "voice_engine", "language_id"})
        if (tts.is_object() && tts.contains(key)) {
            const json& v = tts[key];
            int number = v.is_number_integer() ? v.get<int>() : toInt(v.is_string() ? v.get<std::string>() : "", -1);
            if (number >= 0) out[key] = number;
        }
    return out;
}

bool Engine::contains(const std::string& procedureId) {
    std::lock_guard<std::mutex> lock(mutex_);
    return listed(procedureId);
}

bool Engine::listed(const std::string& procedureId) {
    auto ids = fieldOfEntries(list_, "procedure_id");
    return !procedureId.empty() && std::find(ids.begin(), ids.end(), procedureId) != ids.end();
}

bool Engine::canStart(const std::string& procedureId) {
    std::lock_guard<std::mutex> lock(mutex_);
    auto assessment = find(procedureId);
    return assessment && assessment->count() > 0;
}

std::shared_ptr<const StateDef> Engine::currentState() {
    std::lock_guard<std::mutex> lock(mutex_);
    return history_.empty() ? nullptr : history_.back().st;
}

std::shared_ptr<const StateDef> Engine::previousStateWithAvatarText(std::string* response) {
    std::lock_guard<std::mutex> lock(mutex_);
    for (size_t i = history_.size() >= 2 ? history_.size() - 1 : 0; i-- > 0;)
        if (!history_[i].st->avatar.empty() || !history_[i].st->chat.empty()) {
            *response = history_[i].response;
            return history_[i].st;
        }
    return nullptr;
}

float Engine::progress() {
    std::lock_guard<std::mutex> lock(mutex_);
    return finished_ ? 1.0f : history_.empty() ? 0.0f : history_.back().progress;
}

std::string Engine::currentDisplayText() {
    std::lock_guard<std::mutex> lock(mutex_);
    return history_.empty() ? "" : resolve(history_.back().st->display);
}

std::vector<std::vector<ActionResult>> Engine::unsavedResults() {
    std::lock_guard<std::mutex> lock(mutex_);
    return unsaved_;
}

void Engine::cleanResults() {
    std::lock_guard<std::mutex> lock(mutex_);
    unsaved_.clear();
}

bool Engine::currentIs(const char* what) {
    std::lock_guard<std::mutex> lock(mutex_);
    if (history_.empty()) return false;
    SType t = history_.back().st->type;
    std::string w = what;
    if (w == "userInput") return interactive(t);
    if (w == "textInput") return t == SType::TEXT_INPUT;
    if (w == "voiceInput") return t == SType::SPEECH_INPUT || t == SType::VOICE_SELECT;
    return family(t) == Family::CHOICE || family(t) == Family::MULTI;
}

bool Engine::finished() {
    std::lock_guard<std::mutex> lock(mutex_);
    return finished_;
}

bool Engine::shouldWaitForVoiceInput() {
    // True while a choice state waits for its answer, so speech can pick an option.
    std::lock_guard<std::mutex> lock(mutex_);
    if (!running_ || chatMode_ || history_.empty()) return false;
    const Node& n = history_.back();
    return family(n.st->type) == Family::CHOICE && n.choice < 0 &&
           (n.wait == Node::Wait::INPUT || n.wait == Node::Wait::SPEECH);
}

std::string Engine::audioFilename(const std::string& user) {
    auto clean = [](std::string v) {
        for (char& c : v)
            if (!std::isalnum(static_cast<unsigned char>(c)) && c != '-' && c != '_') c = '_';
        return v;
    };
    std::lock_guard<std::mutex> lock(mutex_);
    std::string state = history_.empty() ? "speech" : history_.back().st->name;
    long long millis = static_cast<long long>(nowUnix() * 1000);
    return clean(procedureId_) + "_" + clean(state) + "_" + clean(user) + "_" + clean(sessionId_) + "_" +
           std::to_string(millis) + ".wav";
}

std::string Engine::compose(bool ignoreAnonymousMode, bool full) {
    std::lock_guard<std::mutex> lock(mutex_);
    return composeLocked(ignoreAnonymousMode, full);
}

std::string Engine::composeLocked(bool ignoreAnonymousMode, bool full) {
    json results = json::array(), output = json::object();
    for (const Node& n : history_) {
        for (const auto& kv : n.outputs) output[kv.first] = kv.second;
        if (!n.answered) continue;
        output[n.st->name] = n.value;
        results.push_back({{"stateId", n.st->id},
                           {"stateName", n.st->name},
                           {"type", kStateTypeNames[static_cast<int>(n.st->type)]},
                           {"question", resolve(n.st->display.empty() ? n.st->avatar : n.st->display)},
                           {"value", n.value},
                           {"response", n.response},
                           {"resultType", kResultTypeNames[static_cast<int>(n.answer.type)]},
                           {"inputMode", n.inputMode},
                           {"audioData", n.answer.audio},
                           {"timestamp", n.answer.timestamp}});
    }
    json o = {{"procedureId", procedureId_},
              {"sessionId", sessionId_},
              {"buildVersion", buildVersion_},
              {"anonymous", anonymous_},
              {"startTime", started_},
              {"timestamp", nowIso()},
              {"finished", finished_},
              {"stopped", stopped_},
              {"progress", finished_ ? 1.0f : history_.empty() ? 0.0f : history_.back().progress},
              {"results", results}};
    if (!anonymous_ || ignoreAnonymousMode) o["userInfo"] = Keywords::get().userInfo();
    if (full) o["conversationOutput"] = output;
    return o.dump(-1, ' ', false, json::error_handler_t::replace);
}

std::string Engine::composeContentLibrary(const std::string& userJson) {
    std::lock_guard<std::mutex> lock(mutex_);
    json user = json::parse(userJson, nullptr, false);
    json items = json::array();
    for (const Node& n : history_)
        if (n.answered && n.st->type == SType::CONTENT_LIBRARY) items.push_back(n.value);
    json o = {{"procedureId", procedureId_}, {"sessionId", sessionId_}, {"timestamp", nowIso()},
              {"user", user.is_discarded() ? json(userJson) : user}, {"contentLibrary", items}};
    return o.dump(-1, ' ', false, json::error_handler_t::replace);
}

// ---- Events ----

void Engine::receivedResult(StrMap result) { post({Event::RESULT, std::move(result), "", 0}); }
void Engine::start(const std::string& procedureId) { post({Event::START, {}, procedureId, 0}); }
void Engine::selectIndex(int index) { post({Event::SELECT, {}, "", index}); }
void Engine::goPrevious() { post({Event::BACK, {}, "", 0}); }
void Engine::resetCurrent() { post({Event::RESET, {}, "", 0}); }

void Engine::pause() {
    std::lock_guard<std::mutex> lock(mutex_);
    paused_ = true;  // results wait in the queue until resume
}

void Engine::resume() {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        paused_ = false;
        if (dispatching_) return;
        dispatching_ = true;
    }
    drain();
}

void Engine::forceFinish() {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        stopLocked();  // at once, even when called from inside a callback
        if (dispatching_) return;
        dispatching_ = true;
    }
    drain();
}

void Engine::post(Event event) {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        queue_.push_back(std::move(event));
        if (dispatching_) return;  // the draining call handles it next
        dispatching_ = true;
    }
    drain();
}

void Engine::drain() {
    struct Guard {  // also on an exception, e.g. a Java exception thrown by a callback
        Engine* engine;
        bool done = false;
        ~Guard() {
            if (done) return;
            std::lock_guard<std::mutex> lock(engine->mutex_);
            engine->out_.clear();
            engine->dispatching_ = false;
        }
    } guard{this};
    for (;;) {
        std::vector<Cmd> commands;
        {
            std::lock_guard<std::mutex> lock(mutex_);
            if (out_.empty()) {
                auto it = std::find_if(queue_.begin(), queue_.end(),
                                       [&](const Event& e) { return !paused_ || e.kind != Event::RESULT; });
                if (it == queue_.end()) {
                    dispatching_ = false;
                    guard.done = true;
                    return;
                }
                Event event = std::move(*it);
                queue_.erase(it);
                handle(event);
            }
            commands.swap(out_);
        }
        for (const Cmd& command : commands) {
            std::shared_ptr<Sink> sink;
            if (command.data) {
                sink = Keywords::get().dataSink();
            } else {
                std::lock_guard<std::mutex> lock(mutex_);
                sink = sink_;
            }
            if (sink) sink->run(command);
        }
    }
}

void Engine::handle(Event& event) {
    switch (event.kind) {
    case Event::START:
        startLocked(event.text);
        break;
    case Event::RESULT:
        onResult(event.map);
        break;
    case Event::SELECT:
        if (running_ && !history_.empty()) {
            Node& n = history_.back();
            Family f = family(n.st->type);
            if ((f == Family::CHOICE || f == Family::VOICE) && n.wait == Node::Wait::INPUT && n.choice < 0)
                choose(n, std::to_string(event.index), "voice");
            if (n.phase == Node::DONE) run();
        }
        break;
    case Event::BACK:
    case Event::RESET:
        if (running_ && !history_.empty()) {
            emit(Cb::stopAvatarSpeaking);
            hideInput(history_.back());
            size_t target = history_.size() - 1;
            if (event.kind == Event::BACK)  // the nearest earlier state that asked the user something
                for (size_t i = history_.size() - 1; i-- > 0;)
                    if (interactive(history_[i].st->type)) {
                        target = i;
                        break;
                    }
            restart(target);
        }
        break;
    }
}

void Engine::emit(Cb cb, std::vector<Arg> args) { out_.push_back(Cmd{false, cb, std::move(args)}); }

void Engine::error(EType type, const std::string& where, const std::string& message) {
    emit(Cb::didReceiveErrorInStateMachine, {ErrArg{type}, where, message});
}

std::shared_ptr<Assessment> Engine::find(const std::string& procedureId) {
    auto it = byProcedure_.find(procedureId);
    if (it != byProcedure_.end()) return it->second;
    if (explicit_ && (explicit_->procedureId.empty() || explicit_->procedureId == procedureId)) return explicit_;
    return nullptr;
}

// ---- Walking the conversation ----

void Engine::startLocked(const std::string& procedureId) {
    auto assessment = find(procedureId);
    if (!assessment || assessment->count() == 0) {
        auto bad = procedureErrors_.find(procedureId);
        if (bad != procedureErrors_.end())
            error(bad->second.first, "startWithProcedureID", procedureId + ": " + bad->second.second);
        else if (assessment)
            error(EType::EMPTY_DATA, "startWithProcedureID", "conversation " + procedureId + " has no states");
        else if (listed(procedureId))
            error(EType::EMPTY_DATA, "startWithProcedureID", "no conversation JSON was set for " + procedureId);
        else
            error(EType::ASSESSMENT_START_FAILURE, "startWithProcedureID", "unknown procedure id " + procedureId);
        return;
    }
    if (running_) {
        emit(Cb::stopAvatarSpeaking);
        hideInput(history_.back());
    }
    current_ = assessment;
    procedureId_ = procedureId;
    history_.clear();
    unsaved_.clear();
    running_ = true;
    finished_ = stopped_ = false;
    started_ = nowIso();
    Keywords::get().setAnswers({});
    enter(0);
    run();
}

void Engine::enter(int index) {
    Node n;
    n.index = index;
    n.st = current_->at(index);
    int maxDepth = current_->maxDepth();
    n.progress = static_cast<float>(current_->depth(index)) / static_cast<float>(maxDepth + 1);
    history_.push_back(std::move(n));
    emit(Cb::updateProgressBar, {history_.back().progress});
}

void Engine::restart(size_t historyIndex) {
    int index = history_[historyIndex].index;
    history_.resize(historyIndex);
    rebuildAnswers();
    enter(index);
    run();
}

void Engine::run() {
    for (int steps = 0; running_; ++steps) {
        if (steps > 10000) {  // states that pass on by themselves in a cycle
            error(EType::CONVERSATION_LOGIC_ERROR, history_.back().st->name, "the conversation loops without input");
            stopLocked();
            return;
        }
        if (!advance(history_.back())) return;
        if (next_ < 0) {
            finishLocked();
            return;
        }
        enter(next_);
    }
}

// Runs the phases of a state until it waits for a result; true once it has completed.
bool Engine::advance(Node& n) {
    const StateDef& s = *n.st;
    for (;;) {
        switch (n.phase) {
        case Node::ACTIONS:
            if (n.actionPos < s.actions.size()) {
                const auto values = resolveAll(s.actions[n.actionPos++]);
                Cmd command;
                std::string await;
                RType ok;
                if (!actionCall(values, command, await, ok)) {
                    error(EType::CONVERSATION_LOGIC_ERROR, s.name, "unknown action " + values[0]);
                    continue;
                }
                out_.push_back(command);
                if (!await.empty()) {
                    n.wait = Node::Wait::KEY;
                    n.waitKey = await;
                    n.waitType = ok;
                    return false;
                }
                continue;
            }
            n.phase = Node::PRE;
            continue;
        case Node::PRE:
            n.phase = Node::DISPLAY;
            if (s.type == SType::IMAGE_WITH_BUTTONS || s.type == SType::VIDEO_WITH_BUTTONS) {
                bool image = s.type == SType::IMAGE_WITH_BUTTONS;
                emit(image ? Cb::showImage : Cb::playVideo, {resolve(s.param(image ? "image_url" : "video_url"))});
                n.media = true;
                n.wait = Node::Wait::KEY;
                n.waitKey = image ? "__image_display" : "__video_display";
                n.waitType = image ? RType::SHOW_IMAGE_COMPLETE : RType::PLAY_VIDEO_COMPLETE;
                return false;
            }
            continue;
        case Node::DISPLAY:
            n.phase = Node::SPEECH;
            if (s.type != SType::NONE && !(s.display.empty() && s.avatar.empty())) {
                emit(Cb::addDisplayText, {resolve(s.display)});
                n.wait = Node::Wait::KEY;
                n.waitKey = kDisplayedKey;
                n.waitType = RType::DISPLAY_TEXT_DISPLAYS;
                return false;
            }
            continue;
        case Node::SPEECH:
            n.phase = Node::INPUT;
            n.speechDone = s.type == SType::NONE || s.avatar.empty() || chatMode_;
            if (!n.speechDone) {
                emit(Cb::addAvatarSpeakText, {resolve(s.avatar)});
                // A skip state moves on when the avatar has spoken; blocker types show their
                // input only then.
                if (s.type == SType::SKIP || blockers_.count(s.type) || current_->blocks(s.type)) {
                    n.wait = Node::Wait::SPEECH;
                    return false;
                }
            }
            continue;
        case Node::INPUT:
            if (n.wait == Node::Wait::INPUT) return false;
            return !showInput(n);
        case Node::DONE:
            return true;
        }
    }
}

// Shows the input of the state; false when the state completed at once.
bool Engine::showInput(Node& n) {
    const StateDef& s = *n.st;
    auto device = [&](Cb cb) {
        emit(cb, {s.param("brand"), s.param("model"), resolve(s.param("cancel_text")), toInt(s.param("timeout"), 60),
                  s.param("image_url")});
    };
    switch (s.type) {
    case SType::NONE:
        complete(n, ActionResult{}, -1, false);
        return false;
    case SType::SKIP:
        complete(n, ActionResult{RType::AVATAR_SPEECH_COMPLETE}, -1, false);
        return false;
    case SType::INVOKE_CALLBACK:
        emit(Cb::invokeCallback, {StrMap{{"callbackID", s.param("callback_id")},
                                         {"templateID", s.param("template_id")},
                                         {"payloadData", resolve(s.param("payload"))}}});
        complete(n, ActionResult{RType::INVOKE_CALLBACK_DONE}, -1, false);
        return false;
    case SType::OUTPUT: {
        auto outputs = s.params.find("outputs");
        if (outputs != s.params.end() && outputs->is_object())
            for (auto it = outputs->begin(); it != outputs->end(); ++it)
                n.outputs[it.key()] = resolve(it->is_string() ? it->get<std::string>() : it->dump());
        emit(Cb::didReceiveDiagnosisData, {resolve(s.display), json(n.outputs).dump(-1, ' ', false, json::error_handler_t::replace)});
        complete(n, ActionResult{RType::OUTPUT_DONE}, -1, false);
        return false;
    }
    case SType::BUTTONS: case SType::LINK_BUTTON: case SType::IMAGE_WITH_BUTTONS: case SType::VIDEO_WITH_BUTTONS:
    case SType::SUPP_DATA_SELECT:
        emit(Cb::addButtons, {resolveAll(s.choices)});
        break;
    case SType::SPINNER: case SType::SPINNER_WITH_ID:
        emit(Cb::addSpinner, {resolveAll(s.choices)});
        break;
    case SType::SPINNER_MULTI_SELECT: case SType::SPINNER_MULTI_SELECT_WITH_ID: {
        std::vector<int> exclusive;
        for (const auto& row : s.paramList("exclusive")) exclusive.push_back(toInt(row, -1));
        emit(Cb::addSpinnerMultiselect, {resolveAll(s.choices), exclusive});
        break;
    }
    case SType::TEXT_INPUT: emit(Cb::addTextInputField, {resolve(s.placeholder), s.param("field_type")}); break;
    case SType::SPEECH_INPUT: case SType::VOICE_SELECT:
        emit(Cb::openSpeechInputStream, {resolveAll(s.choices.empty() ? s.paramList("vocabulary") : s.choices)});
        break;
    case SType::CALENDAR: emit(Cb::addCalendar); break;
    case SType::GET_DYNAMIC_STATE: emit(Cb::askServerForDynamicState, {resolveAll(s.paramList("keywords"))}); break;
    case SType::DO_DYNAMIC_STATE: emit(Cb::doDynamicState); break;
    case SType::GEO_LOCATION: emit(Cb::getCurrentLocation); break;
    case SType::PHONE_CALL: emit(Cb::makePhoneCall, {resolve(s.param("number"))}); break;
    case SType::INTERIM_SAVE: emit(Cb::doInterimSave); break;
    case SType::NHS_CHOICES: emit(Cb::openNHSViewer, {s.param("condition_id"), s.param("condition_name")}); break;
    case SType::DOS_LOCATOR_WITH_MAP: emit(Cb::showDosLocatorWithMap); break;
    case SType::SKIP_LINK:
        emit(Cb::openWebView, {resolve(s.param("url")), static_cast<float>(std::atof(s.param("website_type").c_str()))});
        break;
    case SType::CONTENT_LIBRARY: emit(Cb::addContentLibrary, {resolveAll(s.choices), resolve(s.param("title"))}); break;
    case SType::DEVICE_PREPARE: {
        std::string preparations = s.param("preparations");
        emit(Cb::devicePrepare, {s.param("brand"), s.param("model"), preparations.empty() ? "ALL_PREPARATIONS" : preparations});
        break;
    }
    case SType::DEVICE_SCAN: device(Cb::deviceScan); break;
    case SType::DEVICE_PAIR: device(Cb::devicePair); break;
    case SType::DEVICE_READ: device(Cb::deviceRead); break;
    case SType::DEVICE_START: device(Cb::deviceStart); break;
    case SType::DEVICE_RESET: emit(Cb::deviceReset, {s.param("brand"), s.param("model")}); break;
    case SType::BLUETOOTH_REQUEST_PERMISSIONS: emit(Cb::requestBluetoothPermissions); break;
    case SType::PLUGGABLE_WIDGET: emit(Cb::addPluggabbleWidget, {resolve(s.param("data"))}); break;
    case SType::CAPTURE: {
        std::string type = s.param("capture_type"), quality = s.param("quality");
        emit(Cb::startCapture, {type.empty() ? "image" : type, quality.empty() ? "medium" : quality});
        break;
    }
    case SType::GET_CONVERSATION: emit(Cb::requestForInnerConversation, {s.param("conversation_id")}); break;
    case SType::READ_HEALTH_DATA: {
        std::vector<StrMap> requests;
        for (const auto& measurement : s.paramList("measurements"))
            requests.push_back({{"measurement", measurement}, {"date", resolve(s.param("date"))}});
        emit(Cb::readHealthData, {requests});
        break;
    }
    case SType::GOOGLE_AUTH_TOKEN: emit(Cb::requestGoogleAuthToken); break;
    case SType::COUNT: break;
    }
    n.shown = true;
    n.wait = Node::Wait::INPUT;
    return true;
}

void Engine::hideInput(Node& n) {
    SType t = n.st->type;
    if (n.media) emit(t == SType::IMAGE_WITH_BUTTONS ? Cb::removeImage : Cb::stopPlayingVideo);
    if (n.shown) {
        Family f = family(t);
        if (f == Family::MULTI || t == SType::SPINNER || t == SType::SPINNER_WITH_ID) emit(Cb::removeSpinner);
        else if (f == Family::CHOICE) emit(Cb::removeButtons);
        else if (f == Family::TEXT) emit(Cb::removeTextInputField);
        else if (f == Family::SPEECH || f == Family::VOICE) emit(Cb::closeSpeechInputStream);
        else if (t == SType::CALENDAR) emit(Cb::removeCalendar);
        else if (t == SType::CONTENT_LIBRARY) emit(Cb::removeContentLibrary);
        else if (t == SType::PLUGGABLE_WIDGET) emit(Cb::removePluggableWidget);
        else if (t == SType::DEVICE_SCAN || t == SType::DEVICE_PAIR || t == SType::DEVICE_READ) emit(Cb::removeDeviceAwait);
    }
    n.media = n.shown = false;
}

void Engine::onResult(const StrMap& m) {
    if (!running_ || history_.empty()) return;
    Node& n = history_.back();
    bool progressed = false;
    auto spoken = m.find(kSpokenKey);
    if (spoken != m.end() && !n.speechDone && n.phase >= Node::INPUT) {
        n.speechDone = true;
        ActionResult r{RType::AVATAR_SPEECH_COMPLETE};
        r.value = spoken->second;
        n.results.push_back(r);
        if (n.wait == Node::Wait::SPEECH) {
            n.wait = Node::Wait::NONE;
            progressed = true;
        }
    }
    if (n.wait == Node::Wait::KEY && (n.waitKey == kEmptyResult ? m.empty() : m.count(n.waitKey) > 0)) {
        if (n.waitType != RType::NONE) {
            ActionResult r{n.waitType};
            r.value = get(m, n.waitKey);
            n.results.push_back(r);
        }
        n.wait = Node::Wait::NONE;
        progressed = true;
    } else if (n.wait == Node::Wait::INPUT) {
        onInput(n, m);
        progressed = n.phase == Node::DONE;
    }
    if (progressed) run();
}

void Engine::onInput(Node& n, const StrMap& m) {
    const StateDef& s = *n.st;
    switch (family(s.type)) {
    case Family::CHOICE: {
        if (s.type == SType::LINK_BUTTON && n.choice >= 0) {  // its web view is open
            if (m.count("__web_view_result")) choose(n, std::to_string(n.choice), n.inputMode);
            return;
        }
        if (m.count(kOptionKey)) return choose(n, m.at(kOptionKey), get(m, kInputModeKey, "manual"));
        std::string heard = m.count(kSpeechKey) ? m.at(kSpeechKey) : get(m, kFinalSpeechKey);
        int index = trim(heard).empty() ? -1 : matchChoice(s.choices, heard);
        if (index >= 0) emit(Cb::didSelectItemAtIndexOnVoiceSelection, {index});  // answered by didSelectItemAtIndex
        return;
    }
    case Family::VOICE:
    case Family::SPEECH: {
        if (s.type == SType::VOICE_SELECT && m.count(kOptionKey)) return choose(n, m.at(kOptionKey), "manual");
        if (!m.count(kFinalSpeechKey) && !m.count(kTextKey)) return;
        std::string heard = trim(m.count(kFinalSpeechKey) ? m.at(kFinalSpeechKey) : m.at(kTextKey));
        int index = s.type == SType::VOICE_SELECT ? matchChoice(s.choices, heard) : 0;
        if (heard.empty() || index < 0) {  // nothing usable heard: listen again
            showInput(n);
            return;
        }
        std::string audio = get(m, kAudioKey);
        if (!audio.empty()) emit(Cb::sendAudioDataToServer, {audio});
        if (s.type == SType::VOICE_SELECT) {
            n.answer.audio = audio;
            return choose(n, std::to_string(index), "voice");
        }
        ActionResult r{RType::SPEECH_INPUT_DONE};
        r.value = n.response = heard;
        r.audio = audio;
        n.inputMode = get(m, kInputModeKey, "voice");
        return complete(n, r, -1, true);
    }
    case Family::MULTI: {
        if (!m.count(kIndicesKey)) return;
        std::vector<std::string> indices, labels, values;
        std::string all = m.at(kIndicesKey);
        for (size_t start = 0; start <= all.size();) {
            size_t comma = all.find(',', start);
            std::string part = trim(all.substr(start, comma == std::string::npos ? std::string::npos : comma - start));
            int i = toInt(part, -1);
            if (!part.empty() && (i < 0 || i >= static_cast<int>(s.choices.size()))) {
                error(EType::WRONG_RECEIVEDRESULT_FORMAT, s.name, "bad selected indices " + all);
                showInput(n);
                return;
            }
            if (!part.empty()) {
                indices.push_back(part);
                labels.push_back(resolve(s.choices[i]));
                values.push_back(i < static_cast<int>(s.choiceIds.size()) ? s.choiceIds[i] : labels.back());
            }
            if (comma == std::string::npos) break;
            start = comma + 1;
        }
        ActionResult r{spec(s.type).ok};
        r.value = join(values, ", ");
        r.info = indices;
        n.response = join(labels, ", ");
        n.inputMode = get(m, kInputModeKey, "manual");
        return complete(n, r, indices.empty() ? -1 : toInt(indices[0], -1), true);
    }
    case Family::TEXT: {
        if (!m.count(kTextKey)) return;
        std::string text = trim(m.at(kTextKey));
        std::string problem = validate(s.param("field_type"), text);
        if (!problem.empty()) {  // the field comes back holding what was typed
            emit(Cb::onTextFieldValidationError, {problem});
            emit(Cb::addTextInputField, {text, s.param("field_type")});
            return;
        }
        ActionResult r{RType::TEXT_INPUT_DONE};
        r.value = n.response = text;
        n.inputMode = get(m, kInputModeKey, "text");
        return complete(n, r, -1, true);
    }
    case Family::AWAIT:
        return onAwaited(n, m);
    default:
        return;
    }
}

void Engine::choose(Node& n, const std::string& indexText, const std::string& mode) {
    const StateDef& s = *n.st;
    int i = toInt(indexText, -1);
    if (i < 0 || i >= static_cast<int>(s.choices.size())) {
        error(EType::WRONG_RECEIVEDRESULT_FORMAT, s.name, "option index " + indexText + " is out of range");
        showInput(n);
        return;
    }
    n.inputMode = mode;
    if (s.type == SType::LINK_BUTTON && n.choice < 0) {  // open the choice's link first
        auto links = s.paramList("links");
        std::string url = i < static_cast<int>(links.size()) ? links[i] : s.param("url");
        if (!url.empty()) {
            n.choice = i;
            emit(Cb::openWebView, {resolve(url), static_cast<float>(std::atof(s.param("website_type").c_str()))});
            return;
        }
    }
    n.choice = i;
    ActionResult r{spec(s.type).ok};
    r.value = i < static_cast<int>(s.choiceIds.size()) ? s.choiceIds[i] : resolve(s.choices[i]);
    r.audio = n.answer.audio;
    r.info = {std::to_string(i)};
    n.response = resolve(s.choices[i]);
    complete(n, r, i, true);
}

void Engine::onAwaited(Node& n, const StrMap& m) {
    const StateDef& s = *n.st;
    const Spec sp = spec(s.type);
    const std::string key = sp.key;
    if (s.type == SType::CONTENT_LIBRARY && m.count("__content_library_update")) {
        emit(Cb::doContentLibrarySave, {m.at("__content_library_update")});
        return;
    }
    if (s.type == SType::PLUGGABLE_WIDGET && get(m, key) == "INTERIM_SAVE") {
        emit(Cb::doInterimSave);
        return;
    }
    if (!m.count(key)) return;
    std::string value = m.at(key);
    bool ok = !isFailureValue(value);
    ActionResult r{ok ? sp.ok : sp.fail};
    r.value = value;
    bool answered = true;
    switch (s.type) {
    case SType::DEVICE_PREPARE: case SType::DEVICE_SCAN: case SType::DEVICE_PAIR: case SType::DEVICE_READ:
    case SType::DEVICE_RESET: case SType::DEVICE_START:
        if (ok && m.count("__device_value") && !m.at("__device_value").empty()) r.value = m.at("__device_value");
        if (s.type == SType::DEVICE_START && value == "not_applicable") r.type = RType::DEVICE_START_NOT_APPLICABLE;
        r.description = get(m, "__device_description");
        if (m.count("__time_spent")) r.info.push_back(m.at("__time_spent"));
        break;
    case SType::GEO_LOCATION: r.value = value + "," + get(m, "__location_longitude"); break;
    case SType::CAPTURE:
        if (ok && !get(m, "__capture_data").empty()) emit(Cb::sendCaptureDataToServer, {m.at("__capture_data")});
        break;
    case SType::GOOGLE_AUTH_TOKEN:  // the token is kept out of the answers and reports
        if (ok) Keywords::get().setValue(true, "__auth_token_value", get(m, "__auth_token_value"));
        break;
    case SType::READ_HEALTH_DATA:
        if (m.count("__health_values")) r.value = m.at("__health_values");
        r.description = get(m, "__health_description");
        break;
    case SType::PLUGGABLE_WIDGET: r.description = get(m, "__pluggable_widget_description"); break;
    case SType::CALENDAR: n.response = value; break;
    case SType::DO_DYNAMIC_STATE: case SType::INTERIM_SAVE: answered = false; break;
    case SType::GET_DYNAMIC_STATE: case SType::GET_CONVERSATION: {
        answered = false;
        if (!ok) break;
        std::string err;
        int first = current_->insert(value, s.next, err);
        if (first < 0) {
            error(EType::DYNAMIC_STATE_INSERTION_FAILURE, s.name, err);
            ok = false;
            r.type = sp.fail;
            break;
        }
        r.value = "success";
        complete(n, r, 0, false);
        next_ = first;  // the inserted states, which then go on to this state's next
        return;
    }
    default: break;
    }
    complete(n, r, ok ? 0 : 1, answered);
}

void Engine::complete(Node& n, ActionResult r, int branch, bool answered) {
    const StateDef& s = *n.st;
    hideInput(n);
    r.name = r.stateName = s.name;
    r.avatarSize = avatarSize_;
    r.unixtime = nowUnix();
    r.timestamp = nowIso();
    if (r.description.empty()) r.description = n.inputMode;
    if (answered) {
        r.options = 1 << static_cast<int>(Upd::SAVE_RESULT) | 1 << static_cast<int>(Upd::UPDATE_KEYWORDS);
        n.answered = true;
        n.value = r.value;
        n.answer = r;
    }
    n.results.push_back(r);
    unsaved_.push_back(n.results);
    n.phase = Node::DONE;
    n.wait = Node::Wait::NONE;
    if (answered) {
        rebuildAnswers();
        if (!anonymous_) out_.push_back(Cmd{true, Cb::COUNT, {Keywords::get().userId(), s.name, r.value}});
    }
    int id = branch >= 0 && branch < static_cast<int>(s.branches.size()) ? s.branches[branch] : s.next;
    next_ = id < 0 ? -1 : current_->indexOfId(id);
    if (id >= 0 && next_ < 0) error(EType::CONVERSATION_LOGIC_ERROR, s.name, "no state with id " + std::to_string(id));
}

void Engine::finishLocked() {
    running_ = false;
    finished_ = true;
    emit(Cb::updateProgressBar, {1.0f});
    emit(Cb::saveFinalAssessmentResults, {composeLocked(false, false)});
    emit(Cb::finishAssessment);
}

void Engine::stopLocked() {
    if (!running_) return;
    emit(Cb::stopAvatarSpeaking);
    hideInput(history_.back());
    running_ = false;
    stopped_ = true;
    queue_.erase(std::remove_if(queue_.begin(), queue_.end(), [](const Event& e) { return e.kind == Event::RESULT; }),
                 queue_.end());
}

void Engine::rebuildAnswers() {
    StrMap answers;
    for (const Node& n : history_)
        if (n.answered) answers[n.st->name] = n.value;
    Keywords::get().setAnswers(std::move(answers));
}

}  // namespace evv
