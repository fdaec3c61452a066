// Keyword stores, conversation parsing and the table of entry actions.
#include "engine.hpp"

#include <algorithm>
#include <cctype>
#include <chrono>
#include <climits>
#include <ctime>
#include <queue>

namespace evv {

namespace {

std::string text(const json& value) {
    if (value.is_string()) return value.get<std::string>();
    if (value.is_null()) return "";
    return value.dump(-1, ' ', false, json::error_handler_t::replace);
}

std::string cased(std::string s, bool upper) {
    for (char& c : s) {
        unsigned char u = static_cast<unsigned char>(c);
        c = static_cast<char>(upper ? std::toupper(u) : std::tolower(u));
    }
    return s;
}

std::string field(const json& object, const char* key) {
    auto it = object.find(key);
    return it == object.end() ? "" : text(*it);
}

std::vector<std::string> texts(const json& object, const char* key) {
    std::vector<std::string> out;
    auto it = object.find(key);
    if (it != object.end() && it->is_array())
        for (const auto& item : *it) out.push_back(text(item));
    return out;
}

const json* path(const json& root, const std::string& keyPath, bool isPath) {
    if (!isPath) {
        auto it = root.find(keyPath);
        return it == root.end() ? nullptr : &*it;
    }
    const json* node = &root;
    size_t start = 0;
    while (node && start <= keyPath.size()) {
        size_t dot = keyPath.find('.', start);
        std::string part = keyPath.substr(start, dot == std::string::npos ? std::string::npos : dot - start);
        if (node->is_object()) {
            auto it = node->find(part);
            node = it == node->end() ? nullptr : &*it;
        } else if (node->is_array() && !part.empty() &&
                   std::all_of(part.begin(), part.end(), [](unsigned char c) { return std::isdigit(c) != 0; })) {
            size_t index = std::stoul(part);
            node = index < node->size() ? &(*node)[index] : nullptr;
        } else {
            node = nullptr;
        }
        if (dot == std::string::npos) break;
        start = dot + 1;
    }
    return node;
}

bool parseState(const json& j, size_t index, StateDef& s, std::string& err) {
    if (!j.is_object()) {
        err = "state " + std::to_string(index) + " is not an object";
        return false;
    }
    s.id = j.contains("id") ? toInt(field(j, "id"), INT_MIN) : static_cast<int>(index) + 1;
    if (s.id < 0) {
        err = "state " + std::to_string(index) + " has a bad id";
        return false;
    }
    s.name = j.contains("name") ? field(j, "name") : "state_" + std::to_string(s.id);
    std::string type = cased(j.contains("type") ? field(j, "type") : "SKIP", true);
    auto found = std::find_if(std::begin(kStateTypeNames), std::end(kStateTypeNames),
                              [&](const char* name) { return type == name; });
    if (found == std::end(kStateTypeNames)) {
        err = "state " + std::to_string(s.id) + " has unknown type " + type;
        return false;
    }
    s.type = static_cast<SType>(found - std::begin(kStateTypeNames));
    s.avatar = field(j, "avatar_text");
    s.display = j.contains("display_text") ? field(j, "display_text") : s.avatar;
    s.chat = field(j, "chat_prompt");
    s.placeholder = field(j, "placeholder");
    s.supp = field(j, "supp_data");
    s.choices = texts(j, "choices");
    s.choiceIds = texts(j, "choice_ids");
    for (const auto& branch : texts(j, "branches")) s.branches.push_back(toInt(branch, -1));
    s.next = j.contains("next") ? toInt(field(j, "next"), -1) : INT_MIN;  // INT_MIN: the following state
    if (j.contains("params") && j["params"].is_object()) s.params = j["params"];
    if (j.contains("actions") && j["actions"].is_array()) {
        for (const auto& action : j["actions"]) {
            std::vector<std::string> values;
            if (action.is_array()) {
                for (const auto& v : action) values.push_back(text(v));
            } else {
                std::string all = text(action);
                for (size_t start = 0;;) {
                    size_t bar = all.find('|', start);
                    values.push_back(all.substr(start, bar == std::string::npos ? std::string::npos : bar - start));
                    if (bar == std::string::npos) break;
                    start = bar + 1;
                }
            }
            if (!values.empty() && !values[0].empty()) s.actions.push_back(values);
        }
    }
    return true;
}

// Parses the states of a conversation, a state array or a single state, with "next" resolved.
bool parseStates(const json& j, std::vector<std::shared_ptr<StateDef>>& out, std::string& err) {
    const json* list = &j;
    json single;
    if (j.is_object() && j.contains("states")) {
        list = &j["states"];
    } else if (j.is_object()) {
        single = json::array({j});
        list = &single;
    }
    if (!list->is_array()) {
        err = "\"states\" is not an array";
        return false;
    }
    for (size_t i = 0; i < list->size(); ++i) {
        auto state = std::make_shared<StateDef>();
        if (!parseState((*list)[i], i, *state, err)) return false;
        for (const auto& other : out)
            if (other->id == state->id) {
                err = "duplicate state id " + std::to_string(state->id);
                return false;
            }
        out.push_back(state);
    }
    for (size_t i = 0; i < out.size(); ++i)
        if (out[i]->next == INT_MIN) out[i]->next = i + 1 < out.size() ? out[i + 1]->id : -1;
    return true;
}

}  // namespace

int toInt(const std::string& value, int fallback) {
    try {
        size_t used = 0;
        long long number = std::stoll(value, &used);
        if (used == value.size() && number >= INT_MIN && number <= INT_MAX) return static_cast<int>(number);
    } catch (const std::exception&) {
    }
    return fallback;
}

std::string nowIso() {
    auto now = std::chrono::system_clock::now();
    std::time_t seconds = std::chrono::system_clock::to_time_t(now);
    long millis = static_cast<long>(
        std::chrono::duration_cast<std::chrono::milliseconds>(now.time_since_epoch()).count() % 1000);
    std::tm utc{};
    gmtime_r(&seconds, &utc);
    char buffer[40];
    std::strftime(buffer, sizeof buffer, "%Y-%m-%dT%H:%M:%S", &utc);
    char out[48];
    std::snprintf(out, sizeof out, "%s.%03ldZ", buffer, millis);
    return out;
}

double nowUnix() {
    return std::chrono::duration<double>(std::chrono::system_clock::now().time_since_epoch()).count();
}

bool isFailureValue(const std::string& value) {
    std::string v = cased(value, false);
    static const char* const failures[] = {"failure", "failed", "cancelled", "canceled", "timeout",
                                           "denied",  "error",  "####fail####", "appreview_later",
                                           "appreview_nothanks"};
    for (const char* failure : failures)
        if (v == failure) return true;
    // Device error codes (see Devices.java) carry a phase prefix.
    static const char* const prefixes[] = {"prepare_", "scan_", "pair_", "read_", "reset_", "error_"};
    for (const char* prefix : prefixes)
        if (v.rfind(prefix, 0) == 0) return true;
    return false;
}

// ---- Keywords ----

Keywords& Keywords::get() {
    static Keywords instance;
    return instance;
}

void Keywords::setJson(bool attributes, const std::string& value) {
    json parsed = json::parse(value, nullptr, false);
    std::lock_guard<std::mutex> lock(mutex_);
    (attributes ? attributes_ : info_) = parsed.is_object() ? parsed : json::object();
}

void Keywords::setValue(bool attributes, const std::string& key, const std::string& value) {
    std::lock_guard<std::mutex> lock(mutex_);
    (attributes ? attributes_ : info_)[key] = value;
}

std::string Keywords::value(bool attributes, const std::string& key, bool isPath) {
    std::lock_guard<std::mutex> lock(mutex_);
    const json* found = path(attributes ? attributes_ : info_, key, isPath);
    return found ? text(*found) : "";
}

void Keywords::setAnswers(StrMap answers) {
    std::lock_guard<std::mutex> lock(mutex_);
    answers_ = std::move(answers);
}

std::string Keywords::lookup(const std::string& key) {
    auto answer = answers_.find(key);
    if (answer != answers_.end()) return answer->second;
    if (const json* found = path(info_, key, true)) return text(*found);
    if (const json* found = path(attributes_, key, true)) return text(*found);
    return "";
}

std::string Keywords::resolve(const std::string& value) {
    std::lock_guard<std::mutex> lock(mutex_);
    std::string out;
    size_t pos = 0;
    for (size_t open; (open = value.find("{{", pos)) != std::string::npos;) {
        size_t close = value.find("}}", open + 2);
        if (close == std::string::npos) break;
        std::string key = value.substr(open + 2, close - open - 2);
        key.erase(0, key.find_first_not_of(" \t"));
        key.erase(key.find_last_not_of(" \t") + 1);
        out += value.substr(pos, open - pos) + lookup(key);
        pos = close + 2;
    }
    return out + value.substr(pos);
}

json Keywords::userInfo() {
    std::lock_guard<std::mutex> lock(mutex_);
    return info_;
}

std::string Keywords::userId() {
    std::lock_guard<std::mutex> lock(mutex_);
    for (const char* key : {"user_id", "username"})
        if (info_.contains(key)) return text(info_[key]);
    return "";
}

void Keywords::setDataSink(std::shared_ptr<Sink> sink) {
    std::lock_guard<std::mutex> lock(mutex_);
    dataSink_.swap(sink);
}  // the old sink is released here, after the lock

std::shared_ptr<Sink> Keywords::dataSink() {
    std::lock_guard<std::mutex> lock(mutex_);
    return dataSink_;
}

// ---- StateDef / Assessment ----

std::string StateDef::param(const char* key) const { return field(params, key); }

std::vector<std::string> StateDef::paramList(const char* key) const { return texts(params, key); }

std::shared_ptr<Assessment> Assessment::parse(const std::string& value, std::string& err, EType& errType) {
    json j = json::parse(value, nullptr, false);
    if (j.is_discarded()) {
        err = "conversation is not valid JSON";
        errType = EType::BAD_JSON_FORMAT;
        return nullptr;
    }
    if (!j.is_object() && !j.is_array()) {
        err = "conversation is not a JSON object";
        errType = EType::WRONG_JSON_TYPE;
        return nullptr;
    }
    auto assessment = std::make_shared<Assessment>();
    std::vector<std::shared_ptr<StateDef>> states;
    if (!parseStates(j, states, err)) {
        errType = EType::WRONG_JSON_TYPE;
        return nullptr;
    }
    for (const auto& s : states) {
        for (int target : s->branches)
            if (target >= 0 && std::none_of(states.begin(), states.end(), [&](const auto& o) { return o->id == target; })) {
                err = "state " + std::to_string(s->id) + " branches to unknown state " + std::to_string(target);
                errType = EType::CONVERSATION_LOGIC_ERROR;
                return nullptr;
            }
        if (s->next >= 0 && std::none_of(states.begin(), states.end(), [&](const auto& o) { return o->id == s->next; })) {
            err = "state " + std::to_string(s->id) + " goes to unknown state " + std::to_string(s->next);
            errType = EType::CONVERSATION_LOGIC_ERROR;
            return nullptr;
        }
    }
    if (j.is_object()) {
        assessment->procedureId = field(j, "procedure_id");
        assessment->title = field(j, "title");
        if (j.contains("tts") && j["tts"].is_object()) assessment->tts = j["tts"];
    }
    assessment->states_.assign(states.begin(), states.end());
    return assessment;
}

int Assessment::count() {
    std::lock_guard<std::mutex> lock(mutex_);
    return static_cast<int>(states_.size());
}

std::shared_ptr<const StateDef> Assessment::at(int index) {
    std::lock_guard<std::mutex> lock(mutex_);
    return index >= 0 && index < static_cast<int>(states_.size()) ? states_[index] : nullptr;
}

std::vector<std::shared_ptr<const StateDef>> Assessment::all() {
    std::lock_guard<std::mutex> lock(mutex_);
    return states_;
}

int Assessment::indexOfId(int id) {
    std::lock_guard<std::mutex> lock(mutex_);
    for (size_t i = 0; i < states_.size(); ++i)
        if (states_[i]->id == id) return static_cast<int>(i);
    return -1;
}

void Assessment::add(std::shared_ptr<StateDef> state) {
    std::lock_guard<std::mutex> lock(mutex_);
    states_.push_back(std::move(state));
    depths_.clear();
}

void Assessment::computeDepths() {
    // Breadth-first distance from the first state over branches and next; unreachable states get 0.
    if (depths_.size() == states_.size()) return;
    depths_.assign(states_.size(), -1);
    std::map<int, int> indexById;
    for (size_t i = 0; i < states_.size(); ++i) indexById[states_[i]->id] = static_cast<int>(i);
    std::queue<int> pending;
    if (!states_.empty()) {
        depths_[0] = 0;
        pending.push(0);
    }
    while (!pending.empty()) {
        int at = pending.front();
        pending.pop();
        std::vector<int> targets = states_[at]->branches;
        targets.push_back(states_[at]->next);
        for (int id : targets) {
            auto it = indexById.find(id);
            if (it != indexById.end() && depths_[it->second] < 0) {
                depths_[it->second] = depths_[at] + 1;
                pending.push(it->second);
            }
        }
    }
    for (int& d : depths_) d = std::max(d, 0);
}

int Assessment::depth(int index) {
    std::lock_guard<std::mutex> lock(mutex_);
    computeDepths();
    return index >= 0 && index < static_cast<int>(depths_.size()) ? depths_[index] : 0;
}

int Assessment::maxDepth() {
    std::lock_guard<std::mutex> lock(mutex_);
    computeDepths();
    return depths_.empty() ? 0 : *std::max_element(depths_.begin(), depths_.end());
}

std::vector<std::string> Assessment::speechTexts(int stateId, int depthLimit) {
    // The avatar texts of the state and of the states up to depthLimit steps after it, for
    // caching speech ahead.
    std::vector<std::string> raw;
    {
        std::lock_guard<std::mutex> lock(mutex_);
        std::map<int, const StateDef*> byId;
        for (const auto& s : states_) byId[s->id] = s.get();
        std::set<int> seen{stateId};
        std::vector<int> level{stateId};
        for (int d = 0; d <= depthLimit && !level.empty(); ++d) {
            std::vector<int> nextLevel;
            for (int id : level) {
                auto it = byId.find(id);
                if (it == byId.end()) continue;
                if (!it->second->avatar.empty()) raw.push_back(it->second->avatar);
                std::vector<int> targets = it->second->branches;
                targets.push_back(it->second->next);
                for (int t : targets)
                    if (seen.insert(t).second) nextLevel.push_back(t);
            }
            level.swap(nextLevel);
        }
    }
    std::vector<std::string> out;
    for (const auto& r : raw) {
        std::string resolved = Keywords::get().resolve(r);
        if (std::find(out.begin(), out.end(), resolved) == out.end()) out.push_back(resolved);
    }
    return out;
}

int Assessment::insert(const std::string& value, int returnId, std::string& err) {
    json j = json::parse(value, nullptr, false);
    std::vector<std::shared_ptr<StateDef>> states;
    if (j.is_discarded() || !(j.is_object() || j.is_array())) {
        err = "inserted conversation is not valid JSON";
        return -1;
    }
    if (!parseStates(j, states, err)) return -1;
    if (states.empty()) {
        err = "inserted conversation has no states";
        return -1;
    }
    std::lock_guard<std::mutex> lock(mutex_);
    int offset = 0;
    for (const auto& s : states_) offset = std::max(offset, s->id + 1);
    std::set<int> ids;
    for (const auto& s : states) ids.insert(s->id);
    int first = static_cast<int>(states_.size());
    auto move = [&](int id) { return ids.count(id) ? id + offset : id < 0 ? returnId : id; };
    for (auto& s : states) {
        s->id += offset;
        for (int& b : s->branches) b = move(b);
        s->next = move(s->next);
        states_.push_back(s);
    }
    depths_.clear();
    return first;
}

void Assessment::addBlockers(const std::vector<SType>& types) {
    std::lock_guard<std::mutex> lock(mutex_);
    blockers_.insert(types.begin(), types.end());
}

bool Assessment::blocks(SType type) {
    std::lock_guard<std::mutex> lock(mutex_);
    return blockers_.count(type) > 0;
}

// ---- Entry actions ----

bool actionCall(const std::vector<std::string>& v, Cmd& cmd, std::string& await, RType& ok) {
    auto p = [&](size_t i) { return i < v.size() ? v[i] : std::string(); };
    auto n = [&](size_t i) { return toInt(p(i), 0); };
    const std::string name = p(0);
    cmd = Cmd{};
    await.clear();
    ok = RType::NONE;
    auto set = [&](Cb cb, std::vector<Arg> args, const std::string& key, RType type) {
        cmd.cb = cb;
        cmd.args = std::move(args);
        await = key;
        ok = type;
    };
    if (name == "setAvatarType" || name == "changeAvatar") {
        set(Cb::setAvatarType, {n(1), n(2), n(3), n(4)}, kEmptyResult, RType::NONE);
    } else if (name == "setAvatarSize") {
        set(Cb::setAvatarSize, {p(1)}, kEmptyResult, RType::NONE);
    } else if (name == "showImage") {
        set(Cb::showImage, {p(1)}, "__image_display", RType::SHOW_IMAGE_COMPLETE);
    } else if (name == "removeImage") {
        set(Cb::removeImage, {}, "", RType::NONE);
    } else if (name == "playVideo") {
        set(Cb::playVideo, {p(1)}, "__video_display", RType::PLAY_VIDEO_COMPLETE);
    } else if (name == "stopPlayingVideo") {
        set(Cb::stopPlayingVideo, {}, "", RType::NONE);
    } else if (name == "openWebView") {
        set(Cb::openWebView, {p(1), static_cast<float>(n(2))}, "__web_view_result", RType::WEB_DONE_COMPLETE);
    } else if (name == "openNHSViewer") {
        set(Cb::openNHSViewer, {p(1), p(2)}, "__nhs_viewer_result", RType::NHS_CHOICES_COMPLETE);
    } else if (name == "makePhoneCall") {
        set(Cb::makePhoneCall, {p(1)}, "__phone_call_result", RType::PHONE_CALL_PLACED);
    } else if (name == "showRateDialog") {
        set(Cb::showRateDialog, {StrMap{{"ReviewTitle", p(1)}, {"ReviewMessage", p(2)}}}, "__rate_dialog_result",
            RType::APPREVIEW_COMPLETE);
    } else if (name == "showModalAlert") {
        set(Cb::showModalAlert, {std::vector<std::string>(v.begin() + std::min<size_t>(2, v.size()), v.end()), p(1)},
            "", RType::NONE);
    } else if (name == "invokeCallback") {
        set(Cb::invokeCallback, {StrMap{{"callbackID", p(1)}, {"templateID", p(2)}, {"payloadData", p(3)}}}, "",
            RType::INVOKE_CALLBACK_DONE);
    } else if (name == "doInterimSave") {
        set(Cb::doInterimSave, {}, "__server_response", RType::INTERIM_SAVE_DONE);
    } else if (name == "saveContentLibrary") {
        set(Cb::doContentLibrarySave, {p(1)}, "", RType::CONTENT_LIBRARY_UPDATE);
    } else if (name == "assignConversationToUser" || name == "unassignConversationToUser") {
        set(Cb::askServerForDynamicState, {v}, "__server_response", RType::DYNAMIC_STATE_RETRIEVED);
    } else if (name == "requestBluetoothPermissions") {
        set(Cb::requestBluetoothPermissions, {}, "__device_status", RType::BT_REQUEST_PERMISSIONS_GRANTED);
    } else if (name == "stopAvatarSpeaking") {
        set(Cb::stopAvatarSpeaking, {}, "", RType::NONE);
    } else if (name == "updateProgressBar") {
        set(Cb::updateProgressBar, {static_cast<float>(std::atof(p(1).c_str()))}, "", RType::NONE);
    } else {
        return false;
    }
    return true;
}

}  // namespace evv
