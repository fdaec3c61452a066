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

// ---- StateMachine ----

#define SM_STATIC(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_StateMachine_##name(JNIEnv* env, jclass, ##__VA_ARGS__)
#define SM(ret, name, ...)                                                                                         \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_StateMachine_00024CppProxy_native_1##name(         \
        JNIEnv* env, jobject, jlong ref, ##__VA_ARGS__)
#define SM_SET_TEXT(name, what)                                                                                    \
    SM(void, name, jstring value) {                                                                                \
        guardVoid(env, [&] { machine(ref).setText(what, str(env, value)); });                                      \
    }
#define SM_CALL(name, call) \
    SM(void, name) { guardVoid(env, [&] { machine(ref).call(); }); }
#define SM_BOOL(name, expr) \
    SM(jboolean, name) { return guard(env, jboolean(JNI_FALSE), [&] { return jboolean(expr); }); }
#define SM_TEXT(name, expr) \
    SM(jstring, name) { return guard(env, jstring(nullptr), [&] { return jstr(env, expr); }); }

SM_STATIC(jobject, createWithJson, jstring text) {
    return guard(env, jobject(nullptr), [&] { return makeProxy(env, MACHINE, std::make_shared<Engine>(str(env, text))); });
}
SM_STATIC(jstring, getServerURLFromRegion, jstring) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, ""); });  // no region table is defined
}
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_StateMachine_00024CppProxy_nativeDestroy(JNIEnv* env,
                                                                                                      jobject,
                                                                                                      jlong ref) {
    guardVoid(env, [&] { destroy<Engine>(ref); });
}
SM(void, setAssessment, jobject assessment) {
    guardVoid(env, [&] { machine(ref).setAssessment(fromProxy<Assessment>(env, assessment, ASSESSMENT)); });
}
SM(void, setActionExecutor, jobject executor) {
    guardVoid(env, [&] { machine(ref).setSink(sinkFor(env, executor, false)); });
}
SM_SET_TEXT(setBuildVersion, "buildVersion")
SM_SET_TEXT(setSessionID, "sessionID")
SM_SET_TEXT(setAvatarSize, "avatarSize")
SM(void, setChatMode, jboolean value) {
    guardVoid(env, [&] { machine(ref).setFlag("chatMode", value); });
}
SM(void, setAnonymousMode, jboolean value) {
    guardVoid(env, [&] { machine(ref).setFlag("anonymousMode", value); });
}
SM(void, setAssessmentJsonForProcedureID, jstring procedureId, jstring text) {
    guardVoid(env, [&] { machine(ref).setAssessmentJson(str(env, procedureId), str(env, text)); });
}
SM(void, setConversationsJson, jstring text) {
    guardVoid(env, [&] { machine(ref).setConversationsJson(str(env, text)); });
}
SM(void, setUserSettingsJson, jstring text) {
    guardVoid(env, [&] { machine(ref).setUserSettingsJson(str(env, text)); });
}
SM(void, waitAvatarSpeechFinishForStateTypes, jobject types) {
    guardVoid(env, [&] { machine(ref).setBlockers(stateTypes(env, types)); });
}
SM(jobject, getAssessment) {
    return guard(env, jobject(nullptr), [&] { return makeProxy(env, ASSESSMENT, machine(ref).assessment()); });
}
SM(jobject, getAssessmentNames) {
    return guard(env, jobject(nullptr), [&] { return strList(env, machine(ref).listField("name")); });
}
SM(jobject, getAssessmentIcons) {
    return guard(env, jobject(nullptr), [&] { return strList(env, machine(ref).listField("icon")); });
}
SM_TEXT(getLogoURL, machine(ref).config("logo_url", ""))
SM_TEXT(getAssessmentTitle, machine(ref).title())
SM_TEXT(getVoiceRecognitionEngine, machine(ref).config("voice_recognition_engine", "GOOGLE"))
SM_TEXT(getSpeechInputLanguage, machine(ref).config("speech_input_language", "en-US"))
SM_TEXT(getTermsAndConditions, machine(ref).config("terms_and_conditions", ""))
SM_TEXT(getCurrentDisplayText, machine(ref).currentDisplayText())
SM(jstring, getProcedureIdAtIndex, jint index) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, machine(ref).procedureIdAt(index)); });
}
SM(jint, getAvatarCode) {
    return guard(env, jint(0), [&] { return jint(machine(ref).avatarCode()); });
}
SM(jobject, getOddcastEndpointParams) {
    return guard(env, jobject(nullptr), [&] { return strMap(env, machine(ref).oddcastParams()); });
}
SM(jobject, getTTSParamsForProcedureID, jstring procedureId) {
    return guard(env, jobject(nullptr), [&] {
        return mapOf(env, machine(ref).ttsParams(str(env, procedureId)), [env](int v) { return boxed(env, v); });
    });
}
SM(jobject, getCurrentState) {
    return guard(env, jobject(nullptr), [&] { return makeState(env, machine(ref).currentState()); });
}
SM(jobject, getPreviousStateWithAvatarText) {
    return guard(env, jobject(nullptr), [&] {
        std::string response;
        return makeState(env, machine(ref).previousStateWithAvatarText(&response));
    });
}
SM(jstring, getPreviousResponse) {
    return guard(env, jstring(nullptr), [&] {
        std::string response;
        machine(ref).previousStateWithAvatarText(&response);
        return jstr(env, response);
    });
}
SM(jfloat, getCurrentProgress) {
    return guard(env, jfloat(0), [&] { return jfloat(machine(ref).progress()); });
}
SM(jobject, getUnsavedActionResults) {
    return guard(env, jobject(nullptr), [&] {
        return listOf(env, machine(ref).unsavedResults(), [env](const std::vector<ActionResult>& results) {
            return listOf(env, results, [env](const ActionResult& r) { return makeResult(env, r); });
        });
    });
}
SM_BOOL(getIsCurrentStateUserInput, machine(ref).currentIs("userInput"))
SM_BOOL(getIsCurrentStateTextInput, machine(ref).currentIs("textInput"))
SM_BOOL(getIsCurrentStateVoiceInput, machine(ref).currentIs("voiceInput"))
SM_BOOL(getIsCurrentStateWithOptions, machine(ref).currentIs("withOptions"))
SM_BOOL(wasAssessmentFinished, machine(ref).finished())
SM_BOOL(shouldWaitForVoiceInput, machine(ref).shouldWaitForVoiceInput())
SM(jstring, generateAudioFilename, jstring user) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, machine(ref).audioFilename(str(env, user))); });
}
SM_CALL(resetToBeginOfCurrentState, resetCurrent)
SM_CALL(goPreviousState, goPrevious)
SM_CALL(pauseStateMachine, pause)
SM_CALL(resumeStateMachine, resume)
SM_CALL(forceFinish, forceFinish)
SM_CALL(cleanActionResultsData, cleanResults)
SM(jboolean, containsProcedureID, jstring procedureId) {
    return guard(env, jboolean(JNI_FALSE), [&] { return jboolean(machine(ref).contains(str(env, procedureId))); });
}
SM(jboolean, canStartWithProcedureID, jstring procedureId) {
    return guard(env, jboolean(JNI_FALSE), [&] { return jboolean(machine(ref).canStart(str(env, procedureId))); });
}
SM(void, startWithProcedureID, jstring procedureId) {
    guardVoid(env, [&] { machine(ref).start(str(env, procedureId)); });
}
SM(void, receivedResult, jobject result) {
    guardVoid(env, [&] { machine(ref).receivedResult(mapFrom(env, result)); });
}
SM(void, didSelectItemAtIndex, jint index) {
    guardVoid(env, [&] { machine(ref).selectIndex(index); });
}
SM(jstring, composeAssessmentResultJson, jboolean ignoreAnonymousMode) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, machine(ref).compose(ignoreAnonymousMode, false)); });
}
SM(jstring, composeFullAssessmentResultJson, jboolean ignoreAnonymousMode) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, machine(ref).compose(ignoreAnonymousMode, true)); });
}
SM(jstring, composeContentLibraryResultJson, jstring userJson) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, machine(ref).composeContentLibrary(str(env, userJson))); });
}

// ---- Assessment ----

#define AS(ret, name, ...)                                                                                         \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_Assessment_00024CppProxy_native_1##name(           \
        JNIEnv* env, jobject, jlong ref, ##__VA_ARGS__)
#define AS_INT(name, expr, ...) \
    AS(jint, name, ##__VA_ARGS__) { return guard(env, jint(0), [&] { return jint(expr); }); }

static Assessment& assessmentOf(jlong ref) { return *native<Assessment>(ref); }

extern "C" JNIEXPORT jobject JNICALL Java_com_evvavel_sdk_logic_Assessment_create(JNIEnv* env, jclass, jstring text) {
    return guard(env, jobject(nullptr), [&] {
        std::string err;
        EType type = EType::NONE;
        auto assessment = Assessment::parse(str(env, text), err, type);
        if (!assessment) throw std::runtime_error(std::string(kErrorTypeNames[static_cast<int>(type)]) + ": " + err);
        return makeProxy(env, ASSESSMENT, assessment);
    });
}
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_Assessment_00024CppProxy_nativeDestroy(JNIEnv* env,
                                                                                                    jobject, jlong ref) {
    guardVoid(env, [&] { destroy<Assessment>(ref); });
}
AS(void, addState, jobject state) {
    guardVoid(env, [&] {
        if (auto s = stateFromJava(env, state)) assessmentOf(ref).add(s);
    });
}
AS(jobject, getStates) {
    return guard(env, jobject(nullptr), [&] {
        return listOf(env, assessmentOf(ref).all(), [env](const std::shared_ptr<const StateDef>& s) { return makeState(env, s); });
    });
}
AS_INT(statesCount, assessmentOf(ref).count())
AS_INT(getStateDepth, assessmentOf(ref).depth(index), jint index)
AS_INT(getMaxDepth, assessmentOf(ref).maxDepth())
AS_INT(getStateIndexFromID, assessmentOf(ref).indexOfId(stateId), jint stateId)
AS(jobject, getAvatarSpeechTexts, jint stateId, jint depth) {
    return guard(env, jobject(nullptr), [&] { return strList(env, assessmentOf(ref).speechTexts(stateId, depth)); });
}
AS(void, addAvatarBlockers, jobject types) {
    guardVoid(env, [&] { assessmentOf(ref).addBlockers(stateTypes(env, types)); });
}
AS(void, insertConversation, jstring text, jint stateIndexToReplace, jstring) {
    guardVoid(env, [&] {
        auto replaced = assessmentOf(ref).at(stateIndexToReplace);
        std::string err;
        if (assessmentOf(ref).insert(str(env, text), replaced ? replaced->next : -1, err) < 0)
            throw std::runtime_error(err);
    });
}
AS(jint, embedDynamicState, jstring text, jstring dynamicStateId) {
    return guard(env, jint(-1), [&] {
        Assessment& a = assessmentOf(ref);
        auto from = a.at(a.indexOfId(toInt(str(env, dynamicStateId), -1)));
        std::string err;
        return jint(a.insert(str(env, text), from ? from->next : -1, err));
    });
}
AS(void, revertStateBackIfExists, jint) {}  // inserted states stay; ids never clash
AS(void, printAvatarSpeechTexts) {
    guardVoid(env, [&] {
        for (const auto& s : assessmentOf(ref).all()) std::printf("%d avatar: %s\n", s->id, s->avatar.c_str());
    });
}
AS(void, printDisplayTexts) {
    guardVoid(env, [&] {
        for (const auto& s : assessmentOf(ref).all()) std::printf("%d display: %s\n", s->id, s->display.c_str());
    });
}
AS(void, printChoices) {
    guardVoid(env, [&] {
        for (const auto& s : assessmentOf(ref).all()) std::printf("%d choices: %s\n", s->id, json(s->choices).dump().c_str());
    });
}
AS(void, printBranches) {
    guardVoid(env, [&] {
        for (const auto& s : assessmentOf(ref).all())
            std::printf("%d branches: %s next: %d\n", s->id, json(s->branches).dump().c_str(), s->next);
    });
}

// ---- StateAction ----

#define SA_STATIC(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_StateAction_##name(JNIEnv* env, jclass, ##__VA_ARGS__)
#define SA(ret, name, ...)                                                                                         \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_StateAction_00024CppProxy_native_1##name(          \
        JNIEnv* env, jobject, jlong ref, ##__VA_ARGS__)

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

SA_STATIC(jobject, createWithText, jstring text) {
    return guard(env, jobject(nullptr), [&] {
        std::vector<std::string> values;
        std::string all = str(env, text);
        for (size_t start = 0;;) {  // "name|param|param"
            size_t bar = all.find('|', start);
            values.push_back(all.substr(start, bar == std::string::npos ? std::string::npos : bar - start));
            if (bar == std::string::npos) break;
            start = bar + 1;
        }
        return newAction(env, values);
    });
}
SA_STATIC(jobject, createWithParams, jobject values) {
    return guard(env, jobject(nullptr), [&] { return newAction(env, strVector(env, values)); });
}
SA_STATIC(jobject, create) {
    return guard(env, jobject(nullptr), [&] { return newAction(env, {}); });
}
SA_STATIC(jstring, className) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, "StateAction"); });
}
SA_STATIC(jboolean, shouldUpdateConversationsList, jstring action) {
    return guard(env, jboolean(JNI_FALSE), [&] {
        std::string name = str(env, action);
        return jboolean(name == "assignConversationToUser" || name == "unassignConversationToUser");
    });
}
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_StateAction_00024CppProxy_nativeDestroy(JNIEnv* env,
                                                                                                     jobject, jlong ref) {
    guardVoid(env, [&] { destroy<ActionData>(ref); });
}
SA(jstring, actionName) {
    return guard(env, jstring(nullptr), [&] {
        auto values = actionValues(ref);
        return jstr(env, values.empty() ? "" : values[0]);
    });
}
SA(jobject, getValuesList) {
    return guard(env, jobject(nullptr), [&] { return strList(env, actionValues(ref)); });
}
SA(void, setValuesList, jobject values) {
    guardVoid(env, [&] {
        auto list = strVector(env, values);
        auto& action = *native<ActionData>(ref);
        std::lock_guard<std::mutex> lock(action.mutex);
        action.values = list;
    });
}
SA(void, doAction, jobject executor) {
    guardVoid(env, [&] {
        Cmd command;
        std::string await;
        RType ok;
        if (executor && actionCall(actionValues(ref), command, await, ok)) JavaSink(env, executor, false, false).run(command);
    });
}
SA(jobject, onResult, jobject info) {
    return guard(env, jobject(nullptr), [&] {
        Cmd command;
        std::string await;
        ActionResult r;
        StrMap result = mapFrom(env, info);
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
    });
}
SA(void, finish) {}  // an action holds nothing to release

// ---- StateNode ----

#define SN(ret, name, ...)                                                                                         \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_StateNode_00024CppProxy_native_1##name(            \
        JNIEnv* env, jobject, jlong ref, ##__VA_ARGS__)
#define SN_GET(ret, name, expr)                                                                                    \
    SN(ret, name) {                                                                                                \
        return guard(env, ret{}, [&] {                                                                             \
            NodeData& n = *native<NodeData>(ref);                                                                  \
            std::lock_guard<std::mutex> lock(n.mutex);                                                             \
            return ret(expr);                                                                                      \
        });                                                                                                        \
    }
#define SN_SET(name, type, stmt)                                                                                   \
    SN(void, name, type value) {                                                                                   \
        guardVoid(env, [&] {                                                                                       \
            NodeData& n = *native<NodeData>(ref);                                                                  \
            std::lock_guard<std::mutex> lock(n.mutex);                                                             \
            stmt;                                                                                                  \
        });                                                                                                        \
    }

extern "C" JNIEXPORT jobject JNICALL Java_com_evvavel_sdk_logic_StateNode_create(JNIEnv* env, jclass) {
    return guard(env, jobject(nullptr), [&] { return makeProxy(env, NODE, std::make_shared<NodeData>()); });
}
extern "C" JNIEXPORT jobject JNICALL Java_com_evvavel_sdk_logic_StateNode_createWithState(JNIEnv* env, jclass,
                                                                                          jobject state) {
    return guard(env, jobject(nullptr), [&] {
        auto node = std::make_shared<NodeData>();
        node->state = stateFromJava(env, state);
        return makeProxy(env, NODE, node);
    });
}
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_StateNode_00024CppProxy_nativeDestroy(JNIEnv* env,
                                                                                                   jobject, jlong ref) {
    guardVoid(env, [&] { destroy<NodeData>(ref); });
}
SN(void, resetParams) {
    guardVoid(env, [&] {
        NodeData& n = *native<NodeData>(ref);
        std::lock_guard<std::mutex> lock(n.mutex);
        n.response.clear();
        n.progress = 0;
        n.counter = 0;
    });
}
SN(jobject, getPreviousStateNode) {
    return guard(env, jobject(nullptr), [&] {
        NodeData& n = *native<NodeData>(ref);
        std::shared_ptr<NodeData> previous;
        {
            std::lock_guard<std::mutex> lock(n.mutex);
            previous = n.previous;
        }
        return previous ? makeProxy(env, NODE, previous) : nullptr;
    });
}
SN(jobject, getState) {
    return guard(env, jobject(nullptr), [&] {
        NodeData& n = *native<NodeData>(ref);
        std::shared_ptr<const StateDef> state;
        {
            std::lock_guard<std::mutex> lock(n.mutex);
            state = n.state;
        }
        return makeState(env, state);
    });
}
SN(void, setState, jobject state) {
    guardVoid(env, [&] {
        auto s = stateFromJava(env, state);
        NodeData& n = *native<NodeData>(ref);
        std::lock_guard<std::mutex> lock(n.mutex);
        n.state = s;
    });
}
SN(void, setPreviousStateNode, jobject previous) {
    guardVoid(env, [&] {
        auto p = fromProxy<NodeData>(env, previous, NODE);
        NodeData& n = *native<NodeData>(ref);
        std::lock_guard<std::mutex> lock(n.mutex);
        n.previous = p;
    });
}
SN_GET(jint, getStateIndex, n.index)
SN_SET(setStateIndex, jint, n.index = value)
SN(jstring, getUserResponse) {
    return guard(env, jstring(nullptr), [&] {
        NodeData& n = *native<NodeData>(ref);
        std::string response;
        {
            std::lock_guard<std::mutex> lock(n.mutex);
            response = n.response;
        }
        return jstr(env, response);
    });
}
SN(void, setUserResponse, jstring value) {
    guardVoid(env, [&] {
        std::string response = str(env, value);
        NodeData& n = *native<NodeData>(ref);
        std::lock_guard<std::mutex> lock(n.mutex);
        n.response = response;
    });
}
SN_GET(jfloat, getProgress, n.progress)
SN_SET(setProgress, jfloat, n.progress = value)
SN_GET(jint, getSpecialStateActionsCounter, n.counter)
SN_SET(setSpecialStateActionsCounter, jint, n.counter = value)
SN(void, incrementSpecialStateActionsCounter) {
    guardVoid(env, [&] {
        NodeData& n = *native<NodeData>(ref);
        std::lock_guard<std::mutex> lock(n.mutex);
        ++n.counter;
    });
}

// ---- KeywordManager ----

#define KM(ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_evvavel_sdk_logic_KeywordManager_##name(JNIEnv* env, jclass, ##__VA_ARGS__)
#define KM_GET(name, attributes, isPath)                                                                           \
    KM(jstring, name, jstring key) {                                                                               \
        return guard(env, jstring(nullptr),                                                                        \
                     [&] { return jstr(env, Keywords::get().value(attributes, str(env, key), isPath)); });         \
    }

KM(jstring, parseKeyExpression, jstring expression) {
    return guard(env, jstring(nullptr), [&] { return jstr(env, Keywords::get().resolve(str(env, expression))); });
}
KM(jstring, parseLogicExpression, jstring expression) {  // keys resolved; no operators are evaluated
    return guard(env, jstring(nullptr), [&] { return jstr(env, Keywords::get().resolve(str(env, expression))); });
}
KM_GET(getValueForUserInfoKey, false, false)
KM_GET(getValueForUserInfoKeyPath, false, true)
KM_GET(getValueForUserAttributesKey, true, false)
KM_GET(getValueForUserAttributesKeyPath, true, true)
KM(void, setKeyValuePairForUserInfo, jstring key, jstring value) {
    guardVoid(env, [&] { Keywords::get().setValue(false, str(env, key), str(env, value)); });
}
KM(void, setKeyValuePairForUserAttributes, jstring key, jstring value) {
    guardVoid(env, [&] { Keywords::get().setValue(true, str(env, key), str(env, value)); });
}
KM(void, setJsonForUserInfo, jstring text) {
    guardVoid(env, [&] { Keywords::get().setJson(false, str(env, text)); });
}
KM(void, setJsonForUserAttributes, jstring text) {
    guardVoid(env, [&] { Keywords::get().setJson(true, str(env, text)); });
}
KM(void, setDataExecutor, jobject executor) {
    guardVoid(env, [&] { Keywords::get().setDataSink(sinkFor(env, executor, true)); });
}
extern "C" JNIEXPORT void JNICALL Java_com_evvavel_sdk_logic_KeywordManager_00024CppProxy_nativeDestroy(JNIEnv*, jobject,
                                                                                                       jlong) {}
