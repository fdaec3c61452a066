// JNI entry points of the CppProxy classes in com.evvavel.sdk.logic. A proxy's nativeRef points to
// a heap std::shared_ptr of the native object, deleted by nativeDestroy. Java exceptions raised by
// callbacks are left pending and unwind the native code at once (JavaPending); C++ exceptions
// become a RuntimeException.
#include "engine.hpp"

#include <jni.h>

#include <cstdio>
#include <cstring>
#include <stdexcept>

using namespace evv;

namespace {

JavaVM* g_vm = nullptr;

struct JavaPending {};

JNIEnv* currentEnv() {
    JNIEnv* env = nullptr;
    return g_vm && g_vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) == JNI_OK ? env : nullptr;
}

void check(JNIEnv* e) {
    if (e->ExceptionCheck()) throw JavaPending{};
}

// Deletes a local reference at the end of its scope.
struct Local {
    JNIEnv* e;
    jobject o;
    Local(JNIEnv* env, jobject obj) : e(env), o(obj) {}
    ~Local() {
        if (o) e->DeleteLocalRef(o);
    }
    Local(const Local&) = delete;
    Local& operator=(const Local&) = delete;
    jobject release() {
        jobject out = o;
        o = nullptr;
        return out;
    }
};

enum Kind { MACHINE, ASSESSMENT, ACTION, NODE, KINDS };
const char* const kProxyNames[KINDS] = {"com/evvavel/sdk/logic/StateMachine$CppProxy",
                                        "com/evvavel/sdk/logic/Assessment$CppProxy",
                                        "com/evvavel/sdk/logic/StateAction$CppProxy",
                                        "com/evvavel/sdk/logic/StateNode$CppProxy"};

struct Cache {
    jclass list, map, integer, enumSet, object, string, state, result, stateType, resultType, errorType, update,
        actionExecutor, dataExecutor, stateAction, runtimeException;
    jclass proxy[KINDS];
    jmethodID listInit, listAdd, listSize, listGet, mapInit, mapPut, entrySet, iterator, hasNext, next, getKey,
        getValue, intValueOf, intValue, noneOf, setAdd, ordinal, toString, stateInit, resultInit, actionValues,
        addStateRecord, proxyInit[KINDS], cb[static_cast<int>(Cb::COUNT)];
    jfieldID proxyRef[KINDS], fAvatar, fDisplay, fChat, fType, fChoices, fBranches, fId, fName, fPlaceholder, fSupp,
        fActions;
    std::vector<jobject> stateTypes, resultTypes, errorTypes, updates;
    std::vector<int> stateTypeByOrdinal;
} g;

// ---- Conversions ----

jstring jstr(JNIEnv* e, const std::string& s) {  // UTF-8 to UTF-16, bad bytes as U+FFFD
    std::vector<jchar> u;
    u.reserve(s.size() + 1);
    for (size_t i = 0; i < s.size();) {
        unsigned char b = static_cast<unsigned char>(s[i]);
        size_t length = b < 0x80 ? 1 : (b & 0xE0) == 0xC0 ? 2 : (b & 0xF0) == 0xE0 ? 3 : (b & 0xF8) == 0xF0 ? 4 : 0;
        uint32_t c = length == 1 ? b : length == 2 ? b & 0x1Fu : length == 3 ? b & 0x0Fu : b & 0x07u;
        bool ok = length > 0 && i + length <= s.size();
        for (size_t k = 1; ok && k < length; ++k) {
            unsigned char next = static_cast<unsigned char>(s[i + k]);
            ok = (next & 0xC0) == 0x80;
            c = c << 6 | (next & 0x3Fu);
        }
        if (!ok) {
            u.push_back(0xFFFD);
            ++i;
            continue;
        }
        i += length;
        if (c >= 0x10000) {
            c -= 0x10000;
            u.push_back(static_cast<jchar>(0xD800 + (c >> 10)));
            u.push_back(static_cast<jchar>(0xDC00 + (c & 0x3FF)));
        } else {
            u.push_back(static_cast<jchar>(c));
        }
    }
    u.push_back(0);
    jstring out = e->NewString(u.data(), static_cast<jsize>(u.size() - 1));
    if (!out) throw JavaPending{};
    return out;
}

std::string str(JNIEnv* e, jobject object) {  // any object through toString, UTF-16 to UTF-8
    if (!object) return "";
    Local text(e, e->IsInstanceOf(object, g.string) ? e->NewLocalRef(object)
                                                                            : e->CallObjectMethod(object, g.toString));
    check(e);
    jstring s = static_cast<jstring>(text.o);
    if (!s) return "";
    std::vector<jchar> u(static_cast<size_t>(e->GetStringLength(s)));
    if (!u.empty()) e->GetStringRegion(s, 0, static_cast<jsize>(u.size()), u.data());
    check(e);
    std::string out;
    for (size_t i = 0; i < u.size(); ++i) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < u.size() && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00u);
        else if (c >= 0xD800 && c <= 0xDFFF)
            c = 0xFFFD;
        if (c < 0x80) {
            out += static_cast<char>(c);
        } else if (c < 0x800) {
            out += static_cast<char>(0xC0 | c >> 6);
            out += static_cast<char>(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out += static_cast<char>(0xE0 | c >> 12);
            out += static_cast<char>(0x80 | (c >> 6 & 0x3F));
            out += static_cast<char>(0x80 | (c & 0x3F));
        } else {
            out += static_cast<char>(0xF0 | c >> 18);
            out += static_cast<char>(0x80 | (c >> 12 & 0x3F));
            out += static_cast<char>(0x80 | (c >> 6 & 0x3F));
            out += static_cast<char>(0x80 | (c & 0x3F));
        }
    }
    return out;
}

jobject newList(JNIEnv* e) {
    jobject list = e->NewObject(g.list, g.listInit);
    check(e);
    return list;
}

void addTo(JNIEnv* e, jobject list, jobject item) {  // takes ownership of the local item
    Local owned(e, item);
    e->CallBooleanMethod(list, g.listAdd, item);
    check(e);
}

jobject boxed(JNIEnv* e, int value) {
    jobject out = e->CallStaticObjectMethod(g.integer, g.intValueOf, static_cast<jint>(value));
    check(e);
    return out;
}

template <class T, class F>
jobject listOf(JNIEnv* e, const std::vector<T>& items, F make) {
    Local list(e, newList(e));
    for (const auto& item : items) addTo(e, list.o, make(item));
    return list.release();
}

jobject strList(JNIEnv* e, const std::vector<std::string>& v) {
    return listOf(e, v, [e](const std::string& s) -> jobject { return jstr(e, s); });
}

jobject intList(JNIEnv* e, const std::vector<int>& v) {
    return listOf(e, v, [e](int i) { return boxed(e, i); });
}

template <class M, class F>
jobject mapOf(JNIEnv* e, const M& items, F make) {
    Local map(e, e->NewObject(g.map, g.mapInit));
    check(e);
    for (const auto& kv : items) {
        Local key(e, jstr(e, kv.first)), value(e, make(kv.second));
        Local old(e, e->CallObjectMethod(map.o, g.mapPut, key.o, value.o));
        check(e);
    }
    return map.release();
}

jobject strMap(JNIEnv* e, const StrMap& m) {
    return mapOf(e, m, [e](const std::string& s) -> jobject { return jstr(e, s); });
}

std::vector<jobject> javaList(JNIEnv* e, jobject list) {  // local refs; callers wrap them in Local
    std::vector<jobject> out;
    if (!list) return out;
    jint size = e->CallIntMethod(list, g.listSize);
    check(e);
    for (jint i = 0; i < size; ++i) {
        out.push_back(e->CallObjectMethod(list, g.listGet, i));
        check(e);
    }
    return out;
}

std::vector<std::string> strVector(JNIEnv* e, jobject list) {
    std::vector<std::string> out;
    for (jobject item : javaList(e, list)) {
        Local owned(e, item);
        out.push_back(str(e, item));
    }
    return out;
}

std::vector<int> intVector(JNIEnv* e, jobject list) {
    std::vector<int> out;
    for (jobject item : javaList(e, list)) {
        Local owned(e, item);
        out.push_back(item ? e->CallIntMethod(item, g.intValue) : -1);
        check(e);
    }
    return out;
}

StrMap mapFrom(JNIEnv* e, jobject map) {
    StrMap out;
    if (!map) return out;
    Local entries(e, e->CallObjectMethod(map, g.entrySet));
    check(e);
    Local it(e, e->CallObjectMethod(entries.o, g.iterator));
    check(e);
    for (;;) {
        jboolean more = e->CallBooleanMethod(it.o, g.hasNext);
        check(e);
        if (!more) break;
        Local entry(e, e->CallObjectMethod(it.o, g.next));
        check(e);
        Local key(e, e->CallObjectMethod(entry.o, g.getKey));
        check(e);
        Local value(e, e->CallObjectMethod(entry.o, g.getValue));
        check(e);
        out[str(e, key.o)] = str(e, value.o);
    }
    return out;
}

SType stateType(JNIEnv* e, jobject type) {
    if (!type) return SType::NONE;
    jint ordinal = e->CallIntMethod(type, g.ordinal);
    check(e);
    return ordinal >= 0 && ordinal < static_cast<jint>(g.stateTypeByOrdinal.size())
               ? static_cast<SType>(g.stateTypeByOrdinal[ordinal])
               : SType::NONE;
}

std::vector<SType> stateTypes(JNIEnv* e, jobject list) {
    std::vector<SType> out;
    for (jobject item : javaList(e, list)) {
        Local owned(e, item);
        out.push_back(stateType(e, item));
    }
    return out;
}

// ---- Native objects behind the proxies ----

struct ActionData {
    std::mutex mutex;
    std::vector<std::string> values;
};

struct NodeData {
    std::mutex mutex;
    std::shared_ptr<const StateDef> state;
    std::shared_ptr<NodeData> previous;
    int index = 0, counter = 0;
    std::string response;
    float progress = 0;
};

template <class T>
std::shared_ptr<T>& native(jlong ref) {
    return *reinterpret_cast<std::shared_ptr<T>*>(ref);
}

template <class T>
jobject makeProxy(JNIEnv* e, Kind kind, std::shared_ptr<T> object) {
    auto* handle = new std::shared_ptr<T>(std::move(object));
    jobject proxy = e->NewObject(g.proxy[kind], g.proxyInit[kind], reinterpret_cast<jlong>(handle));
    if (!proxy || e->ExceptionCheck()) {
        delete handle;
        throw JavaPending{};
    }
    return proxy;
}

template <class T>
std::shared_ptr<T> fromProxy(JNIEnv* e, jobject proxy, Kind kind) {
    if (!proxy || !e->IsInstanceOf(proxy, g.proxy[kind])) return nullptr;
    return native<T>(e->GetLongField(proxy, g.proxyRef[kind]));
}

template <class T>
void destroy(jlong ref) {
    delete reinterpret_cast<std::shared_ptr<T>*>(ref);
}

jobject makeState(JNIEnv* e, std::shared_ptr<const StateDef> state) {
    static const StateDef empty = [] {
        StateDef d;
        d.type = SType::NONE;
        return d;
    }();
    const StateDef& s = state ? *state : empty;
    Local avatar(e, jstr(e, s.avatar)), display(e, jstr(e, s.display)), chat(e, jstr(e, s.chat)),
        choices(e, strList(e, s.choices)), branches(e, intList(e, s.branches)), risk(e, jstr(e, "")),
        name(e, jstr(e, s.name)), placeholder(e, jstr(e, s.placeholder)), supp(e, jstr(e, s.supp)),
        actions(e, newList(e)), blockers(e, newList(e));
    for (const auto& values : s.actions) {
        auto action = std::make_shared<ActionData>();
        action->values = values;
        addTo(e, actions.o, makeProxy(e, ACTION, action));
    }
    jobject out = e->NewObject(g.state, g.stateInit, avatar.o, display.o, chat.o,
                               g.stateTypes[static_cast<int>(s.type)], choices.o, branches.o, risk.o, risk.o,
                               static_cast<jint>(s.id), static_cast<jint>(s.id), name.o, placeholder.o, supp.o,
                               actions.o, blockers.o);
    check(e);
    return out;
}

std::shared_ptr<StateDef> stateFromJava(JNIEnv* e, jobject state) {
    if (!state) return nullptr;
    auto s = std::make_shared<StateDef>();
    auto text = [&](jfieldID f) {
        Local value(e, e->GetObjectField(state, f));
        return str(e, value.o);
    };
    s->avatar = text(g.fAvatar);
    s->display = text(g.fDisplay);
    s->chat = text(g.fChat);
    s->name = text(g.fName);
    s->placeholder = text(g.fPlaceholder);
    s->supp = text(g.fSupp);
    s->id = e->GetIntField(state, g.fId);
    Local type(e, e->GetObjectField(state, g.fType)), choices(e, e->GetObjectField(state, g.fChoices)),
        branches(e, e->GetObjectField(state, g.fBranches)), actions(e, e->GetObjectField(state, g.fActions));
    s->type = stateType(e, type.o);
    s->choices = strVector(e, choices.o);
    s->branches = intVector(e, branches.o);
    for (jobject action : javaList(e, actions.o)) {
        Local owned(e, action);
        if (!action) continue;
        Local values(e, e->CallObjectMethod(action, g.actionValues));
        check(e);
        s->actions.push_back(strVector(e, values.o));
    }
    return s;
}

jobject makeResult(JNIEnv* e, const ActionResult& r) {
    Local options(e, e->CallStaticObjectMethod(g.enumSet, g.noneOf, g.update));
    check(e);
    for (int i = 0; i < static_cast<int>(Upd::COUNT); ++i)
        if (r.options & 1 << i) {
            e->CallBooleanMethod(options.o, g.setAdd, g.updates[i]);
            check(e);
        }
    Local value(e, jstr(e, r.value)), description(e, jstr(e, r.description)), audio(e, jstr(e, r.audio)),
        name(e, jstr(e, r.name)), info(e, strList(e, r.info)), timestamp(e, jstr(e, r.timestamp)),
        size(e, jstr(e, r.avatarSize)), stateName(e, jstr(e, r.stateName));
    jobject out = e->NewObject(g.result, g.resultInit, g.resultTypes[static_cast<int>(r.type)], options.o, value.o,
                               description.o, audio.o, name.o, info.o, static_cast<jdouble>(r.unixtime), timestamp.o,
                               size.o, stateName.o);
    check(e);
    return out;
}

// Runs commands on a Java ActionExecutor or DataExecutor.
class JavaSink : public Sink {
public:
    JavaSink(JNIEnv* e, jobject target, bool data, bool global)
        : target_(global ? e->NewGlobalRef(target) : target), data_(data), global_(global) {}
    ~JavaSink() override {
        JNIEnv* e = currentEnv();
        if (global_ && target_ && e) e->DeleteGlobalRef(target_);
    }

    void run(const Cmd& c) override {
        JNIEnv* e = currentEnv();
        if (!e || !target_ || c.data != data_) return;
        const char* sig = c.data ? "SSS" : kCbSigs[static_cast<int>(c.cb)];
        if (std::strlen(sig) != c.args.size()) throw std::logic_error("wrong argument count for a callback");
        struct Locals {
            JNIEnv* e;
            std::vector<jobject> refs;
            ~Locals() {
                for (jobject r : refs) e->DeleteLocalRef(r);
            }
        } locals{e, {}};
        std::vector<jvalue> values(c.args.size() + 1);
        for (size_t i = 0; i < c.args.size(); ++i) {
            const Arg& a = c.args[i];
            jobject made = nullptr;
            switch (sig[i]) {
            case 'S': made = jstr(e, std::get<std::string>(a)); break;
            case 'I': values[i].i = std::get<int>(a); break;
            case 'F': values[i].f = std::get<float>(a); break;
            case 'M': made = strMap(e, std::get<StrMap>(a)); break;
            case 'E': values[i].l = g.errorTypes[static_cast<int>(std::get<ErrArg>(a).type)]; break;
            case 'L':
                if (auto* texts = std::get_if<std::vector<std::string>>(&a)) made = strList(e, *texts);
                else if (auto* numbers = std::get_if<std::vector<int>>(&a)) made = intList(e, *numbers);
                else made = listOf(e, std::get<std::vector<StrMap>>(a), [e](const StrMap& m) { return strMap(e, m); });
                break;
            }
            if (made) {
                locals.refs.push_back(made);
                values[i].l = made;
            }
        }
        e->CallVoidMethodA(target_, c.data ? g.addStateRecord : g.cb[static_cast<int>(c.cb)], values.data());
        check(e);
    }

private:
    jobject target_;
    bool data_, global_;
};

std::shared_ptr<Sink> sinkFor(JNIEnv* e, jobject executor, bool data) {
    return executor ? std::make_shared<JavaSink>(e, executor, data, true) : nullptr;
}

template <class R, class F>
R guard(JNIEnv* e, R fallback, F&& body) {
    try {
        return body();
    } catch (const JavaPending&) {
    } catch (const std::exception& ex) {
        if (!e->ExceptionCheck()) {
            jclass runtime = e->FindClass("java/lang/RuntimeException");
            if (runtime) e->ThrowNew(runtime, ex.what());
        }
    }
    return fallback;
}

template <class F>
void guardVoid(JNIEnv* e, F&& body) {
    guard(e, 0, [&] {
        body();
        return 0;
    });
}

Engine& machine(jlong ref) { return *native<Engine>(ref); }

jclass globalClass(JNIEnv* e, const char* name) {
    Local local(e, e->FindClass(name));
    if (!local.o) throw JavaPending{};
    return static_cast<jclass>(e->NewGlobalRef(local.o));
}

jmethodID method(JNIEnv* e, jclass c, const char* name, const char* sig, bool isStatic = false) {
    jmethodID id = isStatic ? e->GetStaticMethodID(c, name, sig) : e->GetMethodID(c, name, sig);
    if (!id) throw JavaPending{};
    return id;
}

jfieldID fieldId(JNIEnv* e, jclass c, const char* name, const char* sig) {
    jfieldID id = e->GetFieldID(c, name, sig);
    if (!id) throw JavaPending{};
    return id;
}

std::vector<jobject> constants(JNIEnv* e, jclass c, const char* sig, const char* const* names, size_t count) {
    std::vector<jobject> out;
    for (size_t i = 0; i < count; ++i) {
        jfieldID id = e->GetStaticFieldID(c, names[i], sig);
        if (!id) throw JavaPending{};
        Local value(e, e->GetStaticObjectField(c, id));
        out.push_back(e->NewGlobalRef(value.o));
    }
    return out;
}

void load(JNIEnv* e) {
    const char* const logic = "com/evvavel/sdk/logic/";
    auto cls = [&](const char* name) { return globalClass(e, (std::string(logic) + name).c_str()); };
    g.list = globalClass(e, "java/util/ArrayList");
    g.map = globalClass(e, "java/util/HashMap");
    g.integer = globalClass(e, "java/lang/Integer");
    g.enumSet = globalClass(e, "java/util/EnumSet");
    g.object = globalClass(e, "java/lang/Object");
    g.string = globalClass(e, "java/lang/String");
    g.runtimeException = globalClass(e, "java/lang/RuntimeException");
    jclass mapClass = globalClass(e, "java/util/Map"), setClass = globalClass(e, "java/util/Set"),
           iteratorClass = globalClass(e, "java/util/Iterator"), entryClass = globalClass(e, "java/util/Map$Entry"),
           enumClass = globalClass(e, "java/lang/Enum");
    g.listInit = method(e, g.list, "<init>", "()V");
    g.listAdd = method(e, g.list, "add", "(Ljava/lang/Object;)Z");
    g.listSize = method(e, g.list, "size", "()I");
    g.listGet = method(e, g.list, "get", "(I)Ljava/lang/Object;");
    g.mapInit = method(e, g.map, "<init>", "()V");
    g.mapPut = method(e, g.map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    g.entrySet = method(e, mapClass, "entrySet", "()Ljava/util/Set;");
    g.iterator = method(e, setClass, "iterator", "()Ljava/util/Iterator;");
    g.setAdd = method(e, setClass, "add", "(Ljava/lang/Object;)Z");
    g.hasNext = method(e, iteratorClass, "hasNext", "()Z");
    g.next = method(e, iteratorClass, "next", "()Ljava/lang/Object;");
    g.getKey = method(e, entryClass, "getKey", "()Ljava/lang/Object;");
    g.getValue = method(e, entryClass, "getValue", "()Ljava/lang/Object;");
    g.intValueOf = method(e, g.integer, "valueOf", "(I)Ljava/lang/Integer;", true);
    g.intValue = method(e, g.integer, "intValue", "()I");
    g.noneOf = method(e, g.enumSet, "noneOf", "(Ljava/lang/Class;)Ljava/util/EnumSet;", true);
    g.ordinal = method(e, enumClass, "ordinal", "()I");
    g.toString = method(e, g.object, "toString", "()Ljava/lang/String;");
    for (jclass c : {mapClass, setClass, iteratorClass, entryClass, enumClass}) e->DeleteGlobalRef(c);

    g.state = cls("State");
    g.result = cls("StateActionResult");
    g.stateType = cls("StateType");
    g.resultType = cls("StateActionResultType");
    g.errorType = cls("StateMachineErrorType");
    g.update = cls("UpdateOptions");
    g.actionExecutor = cls("ActionExecutor");
    g.dataExecutor = cls("DataExecutor");
    g.stateAction = cls("StateAction");
    const std::string S = "Ljava/lang/String;", L = "Ljava/util/ArrayList;",
                      T = "Lcom/evvavel/sdk/logic/StateType;";
    g.stateInit = method(e, g.state, "<init>",
                         ("(" + S + S + S + T + L + L + S + S + "II" + S + S + S + L + L + ")V").c_str());
    g.resultInit = method(e, g.result, "<init>",
                          ("(Lcom/evvavel/sdk/logic/StateActionResultType;Ljava/util/EnumSet;" + S + S + S + S + L +
                           "D" + S + S + S + ")V").c_str());
    g.actionValues = method(e, g.stateAction, "getValuesList", "()Ljava/util/ArrayList;");
    g.addStateRecord = method(e, g.dataExecutor, "addStateRecord", ("(" + S + S + S + ")V").c_str());
    g.fAvatar = fieldId(e, g.state, "mAvatarSpeechText", S.c_str());
    g.fDisplay = fieldId(e, g.state, "mDisplayText", S.c_str());
    g.fChat = fieldId(e, g.state, "mTextChatPrompt", S.c_str());
    g.fType = fieldId(e, g.state, "mType", T.c_str());
    g.fChoices = fieldId(e, g.state, "mChoices", L.c_str());
    g.fBranches = fieldId(e, g.state, "mBranches", L.c_str());
    g.fId = fieldId(e, g.state, "mStateID", "I");
    g.fName = fieldId(e, g.state, "mName", S.c_str());
    g.fPlaceholder = fieldId(e, g.state, "mPlaceholderName", S.c_str());
    g.fSupp = fieldId(e, g.state, "mSuppData", S.c_str());
    g.fActions = fieldId(e, g.state, "mStateActions", L.c_str());
    for (int k = 0; k < KINDS; ++k) {
        g.proxy[k] = globalClass(e, kProxyNames[k]);
        g.proxyInit[k] = method(e, g.proxy[k], "<init>", "(J)V");
        g.proxyRef[k] = fieldId(e, g.proxy[k], "nativeRef", "J");
    }
    for (int i = 0; i < static_cast<int>(Cb::COUNT); ++i) {
        std::string sig = "(";
        for (const char* k = kCbSigs[i]; *k; ++k)
            sig += *k == 'S' ? S : *k == 'I' ? "I" : *k == 'F' ? "F" : *k == 'L' ? L : *k == 'M' ? "Ljava/util/HashMap;"
                                                                                             : "Lcom/evvavel/sdk/logic/StateMachineErrorType;";
        g.cb[i] = method(e, g.actionExecutor, kCbNames[i], (sig + ")V").c_str());
    }
    g.stateTypes = constants(e, g.stateType, T.c_str(), kStateTypeNames, static_cast<size_t>(SType::COUNT));
    g.resultTypes = constants(e, g.resultType, "Lcom/evvavel/sdk/logic/StateActionResultType;", kResultTypeNames,
                              static_cast<size_t>(RType::COUNT));
    g.errorTypes = constants(e, g.errorType, "Lcom/evvavel/sdk/logic/StateMachineErrorType;", kErrorTypeNames,
                             static_cast<size_t>(EType::COUNT));
    g.updates = constants(e, g.update, "Lcom/evvavel/sdk/logic/UpdateOptions;", kUpdateNames,
                          static_cast<size_t>(Upd::COUNT));
    for (size_t i = 0; i < g.stateTypes.size(); ++i) {
        jint ordinal = e->CallIntMethod(g.stateTypes[i], g.ordinal);
        check(e);
        if (ordinal >= static_cast<jint>(g.stateTypeByOrdinal.size())) g.stateTypeByOrdinal.resize(ordinal + 1, 0);
        g.stateTypeByOrdinal[ordinal] = static_cast<int>(i);
    }
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    g_vm = vm;
    JNIEnv* e = currentEnv();
    if (!e) return JNI_ERR;
    try {
        load(e);
    } catch (const JavaPending&) {
        return JNI_ERR;  // the pending NoClassDefFoundError or NoSuchMethodError tells what is missing
    }
    return JNI_VERSION_1_6;
}

// ---- Entry points ----
// RET returns expr, or fallback when a Java or C++ exception stops it; RUN runs statements.

#define RET(type, fallback, expr) \
    { return guard(env, type(fallback), [&] { return type(expr); }); }
#define RUN(...) \
    { guardVoid(env, [&] { __VA_ARGS__; }); }
#define STATIC(cls, ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_##cls##_##name(JNIEnv* env, jclass, ##__VA_ARGS__)
#define PROXY(cls, ret, name, ...)                                                                    \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_##cls##_00024CppProxy_native_1##name( \
        JNIEnv* env, jobject, jlong ref, ##__VA_ARGS__)
#define DESTROY(cls, type)                                                                                     \
    extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_##cls##_00024CppProxy_nativeDestroy(JNIEnv* env, \
                                                                                                  jobject, jlong ref) \
        RUN(destroy<type>(ref))
#define SM(ret, name, ...) PROXY(StateMachine, ret, name, ##__VA_ARGS__)
#define AS(ret, name, ...) PROXY(Assessment, ret, name, ##__VA_ARGS__)
#define SA(ret, name, ...) PROXY(StateAction, ret, name, ##__VA_ARGS__)
#define SN(ret, name, ...) PROXY(StateNode, ret, name, ##__VA_ARGS__)
#define KM(ret, name, ...) STATIC(KeywordManager, ret, name, ##__VA_ARGS__)

// StateMachine

STATIC(StateMachine, jobject, createWithJson, jstring text)
RET(jobject, nullptr, makeProxy(env, MACHINE, std::make_shared<Engine>(str(env, text))))
STATIC(StateMachine, jstring, getServerURLFromRegion, jstring) RET(jstring, nullptr, jstr(env, ""))  // no region table
DESTROY(StateMachine, Engine)
SM(void, setAssessment, jobject a) RUN(machine(ref).setAssessment(fromProxy<Assessment>(env, a, ASSESSMENT)))
SM(void, setActionExecutor, jobject executor) RUN(machine(ref).setSink(sinkFor(env, executor, false)))
SM(void, setBuildVersion, jstring value) RUN(machine(ref).setText("buildVersion", str(env, value)))
SM(void, setSessionID, jstring value) RUN(machine(ref).setText("sessionID", str(env, value)))
SM(void, setAvatarSize, jstring value) RUN(machine(ref).setText("avatarSize", str(env, value)))
SM(void, setChatMode, jboolean value) RUN(machine(ref).setFlag("chatMode", value))
SM(void, setAnonymousMode, jboolean value) RUN(machine(ref).setFlag("anonymousMode", value))
SM(void, setAssessmentJsonForProcedureID, jstring procedureId, jstring text)
RUN(machine(ref).setAssessmentJson(str(env, procedureId), str(env, text)))
SM(void, setConversationsJson, jstring text) RUN(machine(ref).setConversationsJson(str(env, text)))
SM(void, setUserSettingsJson, jstring text) RUN(machine(ref).setUserSettingsJson(str(env, text)))
SM(void, waitAvatarSpeechFinishForStateTypes, jobject types) RUN(machine(ref).setBlockers(stateTypes(env, types)))
SM(jobject, getAssessment) RET(jobject, nullptr, makeProxy(env, ASSESSMENT, machine(ref).assessment()))
SM(jobject, getAssessmentNames) RET(jobject, nullptr, strList(env, machine(ref).listField("name")))
SM(jobject, getAssessmentIcons) RET(jobject, nullptr, strList(env, machine(ref).listField("icon")))
SM(jstring, getLogoURL) RET(jstring, nullptr, jstr(env, machine(ref).config("logo_url", "")))
SM(jstring, getAssessmentTitle) RET(jstring, nullptr, jstr(env, machine(ref).title()))
SM(jstring, getVoiceRecognitionEngine)
RET(jstring, nullptr, jstr(env, machine(ref).config("voice_recognition_engine", "GOOGLE")))
SM(jstring, getSpeechInputLanguage)
RET(jstring, nullptr, jstr(env, machine(ref).config("speech_input_language", "en-US")))
SM(jstring, getTermsAndConditions) RET(jstring, nullptr, jstr(env, machine(ref).config("terms_and_conditions", "")))
SM(jstring, getCurrentDisplayText) RET(jstring, nullptr, jstr(env, machine(ref).currentDisplayText()))
SM(jstring, getProcedureIdAtIndex, jint index) RET(jstring, nullptr, jstr(env, machine(ref).procedureIdAt(index)))
SM(jint, getAvatarCode) RET(jint, 0, machine(ref).avatarCode())
SM(jobject, getOddcastEndpointParams) RET(jobject, nullptr, strMap(env, machine(ref).oddcastParams()))
SM(jobject, getTTSParamsForProcedureID, jstring procedureId)
RET(jobject, nullptr, mapOf(env, machine(ref).ttsParams(str(env, procedureId)), [env](int v) { return boxed(env, v); }))
SM(jobject, getCurrentState) RET(jobject, nullptr, makeState(env, machine(ref).currentState()))
SM(jobject, getPreviousStateWithAvatarText) {
    std::string response;
    RET(jobject, nullptr, makeState(env, machine(ref).previousStateWithAvatarText(&response)))
}
SM(jstring, getPreviousResponse) {
    std::string response;
    RET(jstring, nullptr, (machine(ref).previousStateWithAvatarText(&response), jstr(env, response)))
}
SM(jfloat, getCurrentProgress) RET(jfloat, 0, machine(ref).progress())
SM(jobject, getUnsavedActionResults)
RET(jobject, nullptr, listOf(env, machine(ref).unsavedResults(), [env](const std::vector<ActionResult>& results) {
        return listOf(env, results, [env](const ActionResult& r) { return makeResult(env, r); });
    }))
SM(jboolean, getIsCurrentStateUserInput) RET(jboolean, JNI_FALSE, machine(ref).currentIs("userInput"))
SM(jboolean, getIsCurrentStateTextInput) RET(jboolean, JNI_FALSE, machine(ref).currentIs("textInput"))
SM(jboolean, getIsCurrentStateVoiceInput) RET(jboolean, JNI_FALSE, machine(ref).currentIs("voiceInput"))
SM(jboolean, getIsCurrentStateWithOptions) RET(jboolean, JNI_FALSE, machine(ref).currentIs("withOptions"))
SM(jboolean, wasAssessmentFinished) RET(jboolean, JNI_FALSE, machine(ref).finished())
SM(jboolean, shouldWaitForVoiceInput) RET(jboolean, JNI_FALSE, machine(ref).shouldWaitForVoiceInput())
SM(jstring, generateAudioFilename, jstring user) RET(jstring, nullptr, jstr(env, machine(ref).audioFilename(str(env, user))))
SM(void, resetToBeginOfCurrentState) RUN(machine(ref).resetCurrent())
SM(void, goPreviousState) RUN(machine(ref).goPrevious())
SM(void, pauseStateMachine) RUN(machine(ref).pause())
SM(void, resumeStateMachine) RUN(machine(ref).resume())
SM(void, forceFinish) RUN(machine(ref).forceFinish())
SM(void, cleanActionResultsData) RUN(machine(ref).cleanResults())
SM(jboolean, containsProcedureID, jstring id) RET(jboolean, JNI_FALSE, machine(ref).contains(str(env, id)))
SM(jboolean, canStartWithProcedureID, jstring id) RET(jboolean, JNI_FALSE, machine(ref).canStart(str(env, id)))
SM(void, startWithProcedureID, jstring id) RUN(machine(ref).start(str(env, id)))
SM(void, receivedResult, jobject result) RUN(machine(ref).receivedResult(mapFrom(env, result)))
SM(void, didSelectItemAtIndex, jint index) RUN(machine(ref).selectIndex(index))
SM(jstring, composeAssessmentResultJson, jboolean ignoreAnonymousMode)
RET(jstring, nullptr, jstr(env, machine(ref).compose(ignoreAnonymousMode, false)))
SM(jstring, composeFullAssessmentResultJson, jboolean ignoreAnonymousMode)
RET(jstring, nullptr, jstr(env, machine(ref).compose(ignoreAnonymousMode, true)))
SM(jstring, composeContentLibraryResultJson, jstring userJson)
RET(jstring, nullptr, jstr(env, machine(ref).composeContentLibrary(str(env, userJson))))

// Assessment

static Assessment& assessmentOf(jlong ref) { return *native<Assessment>(ref); }

static std::shared_ptr<Assessment> parsed(const std::string& text) {
    std::string err;
    EType type = EType::NONE;
    auto assessment = Assessment::parse(text, err, type);
    if (!assessment) throw std::runtime_error(std::string(kErrorTypeNames[static_cast<int>(type)]) + ": " + err);
    return assessment;
}

static int insertAfter(Assessment& a, const std::string& text, std::shared_ptr<const StateDef> from) {
    std::string err;
    return a.insert(text, from ? from->next : -1, err);
}

template <class F>
static void print(jlong ref, const char* what, F text) {
    for (const auto& s : assessmentOf(ref).all()) std::printf("%d %s: %s\n", s->id, what, text(*s).c_str());
}

STATIC(Assessment, jobject, create, jstring text) RET(jobject, nullptr, makeProxy(env, ASSESSMENT, parsed(str(env, text))))
DESTROY(Assessment, Assessment)
AS(void, addState, jobject state) RUN(if (auto s = stateFromJava(env, state)) assessmentOf(ref).add(s))
AS(jobject, getStates)
RET(jobject, nullptr, listOf(env, assessmentOf(ref).all(), [env](const std::shared_ptr<const StateDef>& s) {
        return makeState(env, s);
    }))
AS(jint, statesCount) RET(jint, 0, assessmentOf(ref).count())
AS(jint, getStateDepth, jint index) RET(jint, 0, assessmentOf(ref).depth(index))
AS(jint, getMaxDepth) RET(jint, 0, assessmentOf(ref).maxDepth())
AS(jint, getStateIndexFromID, jint stateId) RET(jint, -1, assessmentOf(ref).indexOfId(stateId))
AS(jobject, getAvatarSpeechTexts, jint stateId, jint depth)
RET(jobject, nullptr, strList(env, assessmentOf(ref).speechTexts(stateId, depth)))
AS(void, addAvatarBlockers, jobject types) RUN(assessmentOf(ref).addBlockers(stateTypes(env, types)))
AS(void, insertConversation, jstring text, jint stateIndexToReplace, jstring)
RUN(if (insertAfter(assessmentOf(ref), str(env, text), assessmentOf(ref).at(stateIndexToReplace)) < 0)
        throw std::runtime_error("the conversation could not be inserted"))
AS(jint, embedDynamicState, jstring text, jstring dynamicStateId)
RET(jint, -1, insertAfter(assessmentOf(ref), str(env, text),
                          assessmentOf(ref).at(assessmentOf(ref).indexOfId(toInt(str(env, dynamicStateId), -1)))))
AS(void, revertStateBackIfExists, jint) {}  // inserted states stay; their ids never clash
AS(void, printAvatarSpeechTexts) RUN(print(ref, "avatar", [](const StateDef& s) { return s.avatar; }))
AS(void, printDisplayTexts) RUN(print(ref, "display", [](const StateDef& s) { return s.display; }))
AS(void, printChoices) RUN(print(ref, "choices", [](const StateDef& s) { return json(s.choices).dump(); }))
AS(void, printBranches)
RUN(print(ref, "branches", [](const StateDef& s) { return json(s.branches).dump() + " next " + std::to_string(s.next); }))

// StateAction

static jobject newAction(JNIEnv* env, std::vector<std::string> values) {
    auto action = std::make_shared<ActionData>();
    action->values = std::move(values);
    return makeProxy(env, ACTION, action);
}

static std::vector<std::string> actionValues(jlong ref) {
    auto& action = *native<ActionData>(ref);
    std::lock_guard<std::mutex> lock(action.mutex);
    return action.values;
}

static std::vector<std::string> splitBars(const std::string& all) {  // "name|param|param"
    std::vector<std::string> values;
    for (size_t start = 0;;) {
        size_t bar = all.find('|', start);
        values.push_back(all.substr(start, bar == std::string::npos ? std::string::npos : bar - start));
        if (bar == std::string::npos) return values;
        start = bar + 1;
    }
}

static jobject actionResult(JNIEnv* env, jlong ref, const StrMap& result) {
    Cmd command;
    std::string await;
    ActionResult r;
    auto values = actionValues(ref);
    if (actionCall(values, command, await, r.type)) {
        auto it = result.find(await);
        r.value = it != result.end() ? it->second : result.empty() ? "" : result.begin()->second;
        if (isFailureValue(r.value)) r.type = RType::NONE;
    }
    r.name = values.empty() ? "" : values[0];
    r.unixtime = nowUnix();
    r.timestamp = nowIso();
    return makeResult(env, r);
}

STATIC(StateAction, jobject, createWithText, jstring text) RET(jobject, nullptr, newAction(env, splitBars(str(env, text))))
STATIC(StateAction, jobject, createWithParams, jobject values) RET(jobject, nullptr, newAction(env, strVector(env, values)))
STATIC(StateAction, jobject, create) RET(jobject, nullptr, newAction(env, {}))
STATIC(StateAction, jstring, className) RET(jstring, nullptr, jstr(env, "StateAction"))
STATIC(StateAction, jboolean, shouldUpdateConversationsList, jstring action)
RET(jboolean, JNI_FALSE, str(env, action) == "assignConversationToUser" || str(env, action) == "unassignConversationToUser")
DESTROY(StateAction, ActionData)
SA(jstring, actionName) RET(jstring, nullptr, jstr(env, actionValues(ref).empty() ? "" : actionValues(ref)[0]))
SA(jobject, getValuesList) RET(jobject, nullptr, strList(env, actionValues(ref)))
SA(void, setValuesList, jobject values) {
    auto& action = *native<ActionData>(ref);
    RUN(auto list = strVector(env, values); std::lock_guard<std::mutex> lock(action.mutex); action.values = list)
}
SA(void, doAction, jobject executor) {
    Cmd command;
    std::string await;
    RType ok;
    RUN(if (executor && actionCall(actionValues(ref), command, await, ok)) JavaSink(env, executor, false, false).run(command))
}
SA(jobject, onResult, jobject info) RET(jobject, nullptr, actionResult(env, ref, mapFrom(env, info)))
SA(void, finish) {}  // an action holds nothing to release

// StateNode: plain data; the node mutex is held only around copies of its fields.

template <class T, class F>
static T withNode(jlong ref, F f) {
    NodeData& n = *native<NodeData>(ref);
    std::lock_guard<std::mutex> lock(n.mutex);
    return f(n);
}
#define NODE_GET(field) withNode<decltype(NodeData::field)>(ref, [](NodeData& n) { return n.field; })
#define NODE_SET(field, value) withNode<int>(ref, [&](NodeData& n) { n.field = value; return 0; })

STATIC(StateNode, jobject, create) RET(jobject, nullptr, makeProxy(env, NODE, std::make_shared<NodeData>()))
STATIC(StateNode, jobject, createWithState, jobject state) RET(jobject, nullptr, [&] {
    auto node = std::make_shared<NodeData>();
    node->state = stateFromJava(env, state);
    return makeProxy(env, NODE, node);
}())
DESTROY(StateNode, NodeData)
SN(void, resetParams) RUN(withNode<int>(ref, [](NodeData& n) { n.response.clear(), n.progress = 0, n.counter = 0; return 0; }))
SN(jobject, getPreviousStateNode) RET(jobject, nullptr, [&] {
    auto previous = NODE_GET(previous);
    return previous ? makeProxy(env, NODE, previous) : nullptr;
}())
SN(jobject, getState) RET(jobject, nullptr, makeState(env, NODE_GET(state)))
SN(void, setState, jobject state) RUN(auto s = stateFromJava(env, state); NODE_SET(state, s))
SN(void, setPreviousStateNode, jobject previous) RUN(auto p = fromProxy<NodeData>(env, previous, NODE); NODE_SET(previous, p))
SN(jint, getStateIndex) RET(jint, 0, NODE_GET(index))
SN(void, setStateIndex, jint value) RUN(NODE_SET(index, value))
SN(jstring, getUserResponse) RET(jstring, nullptr, jstr(env, NODE_GET(response)))
SN(void, setUserResponse, jstring value) RUN(auto text = str(env, value); NODE_SET(response, text))
SN(jfloat, getProgress) RET(jfloat, 0, NODE_GET(progress))
SN(void, setProgress, jfloat value) RUN(NODE_SET(progress, value))
SN(jint, getSpecialStateActionsCounter) RET(jint, 0, NODE_GET(counter))
SN(void, setSpecialStateActionsCounter, jint value) RUN(NODE_SET(counter, value))
SN(void, incrementSpecialStateActionsCounter) RUN(withNode<int>(ref, [](NodeData& n) { return ++n.counter; }))

// KeywordManager

KM(jstring, parseKeyExpression, jstring text) RET(jstring, nullptr, jstr(env, Keywords::get().resolve(str(env, text))))
KM(jstring, parseLogicExpression, jstring text)  // keys are resolved; no operators are evaluated
RET(jstring, nullptr, jstr(env, Keywords::get().resolve(str(env, text))))
KM(jstring, getValueForUserInfoKey, jstring key) RET(jstring, nullptr, jstr(env, Keywords::get().value(false, str(env, key), false)))
KM(jstring, getValueForUserInfoKeyPath, jstring key)
RET(jstring, nullptr, jstr(env, Keywords::get().value(false, str(env, key), true)))
KM(jstring, getValueForUserAttributesKey, jstring key)
RET(jstring, nullptr, jstr(env, Keywords::get().value(true, str(env, key), false)))
KM(jstring, getValueForUserAttributesKeyPath, jstring key)
RET(jstring, nullptr, jstr(env, Keywords::get().value(true, str(env, key), true)))
KM(void, setKeyValuePairForUserInfo, jstring key, jstring value) RUN(Keywords::get().setValue(false, str(env, key), str(env, value)))
KM(void, setKeyValuePairForUserAttributes, jstring key, jstring value)
RUN(Keywords::get().setValue(true, str(env, key), str(env, value)))
KM(void, setJsonForUserInfo, jstring text) RUN(Keywords::get().setJson(false, str(env, text)))
KM(void, setJsonForUserAttributes, jstring text) RUN(Keywords::get().setJson(true, str(env, text)))
KM(void, setDataExecutor, jobject executor) RUN(Keywords::get().setDataSink(sinkFor(env, executor, true)))
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_KeywordManager_00024CppProxy_nativeDestroy(JNIEnv*, jobject,
                                                                                                       jlong) {}
