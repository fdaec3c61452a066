// Stand-in for the WebView JavaScript bridge library (wendu.webviewjavascriptbridge), written from its callers in this project.
package wendu.webviewjavascriptbridge

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * A WebView with a two-way bridge between the page and the app.
 *
 * Page side, injected when each page finishes loading (the page is told by a
 * "WVJBBridgeReady" event on document):
 *   window.WVJBBridge.registerHandler(name, function (data, respond) { ... })
 *   window.WVJBBridge.callHandler(name, data, function (response) { ... })   // callback optional
 * App side: [registerHandler] for page-to-app calls and [callHandler] for app-to-page calls.
 * Messages are JSON envelopes; strings, numbers, booleans, JSONObject and JSONArray pass through
 * (an object from the page arrives as a JSONObject). App handlers and callbacks run on the main
 * thread. App-to-page calls made before the page's bridge is in place are queued and sent after
 * injection. The view sets its own WebViewClient for the injection; replacing it turns the bridge
 * off.
 */
open class WVJBWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    fun interface WVJBHandler {
        fun handler(data: Any?, callback: WVJBResponseCallback)
    }

    fun interface WVJBResponseCallback {
        fun onResult(data: Any?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val handlers = HashMap<String, WVJBHandler>()
    private val responseCallbacks = HashMap<String, WVJBResponseCallback>()
    private val queued = ArrayList<String>()
    private var bridgeReady = false
    private var nextCallbackId = 0

    init {
        addJavascriptInterface(NativeEndpoint(), NATIVE_NAME)
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                bridgeReady = false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                injectBridge()
            }
        }
    }

    /** Handles calls the page makes with callHandler(name, ...). */
    fun registerHandler(name: String, handler: WVJBHandler) {
        handlers[name] = handler
    }

    /** Calls the page's handler [name]; [callback] gets what the page responds. */
    @JvmOverloads
    fun callHandler(name: String, data: Any? = null, callback: WVJBResponseCallback? = null) {
        val message = JSONObject().put("handlerName", name).put("data", toJson(data))
        if (callback != null) {
            val id = "native_${++nextCallbackId}"
            responseCallbacks[id] = callback
            message.put("callbackId", id)
        }
        sendToPage(message)
    }

    override fun loadUrl(url: String) {
        // Until the new page has its bridge, calls wait in the queue instead of reaching the old one.
        bridgeReady = false
        super.loadUrl(url)
    }

    private fun injectBridge() {
        evaluateJavascript(BRIDGE_JS, null)
        bridgeReady = true
        val pending = ArrayList(queued)
        queued.clear()
        pending.forEach { evaluateJavascript(it, null) }
    }

    private fun sendToPage(message: JSONObject) {
        // U+2028/U+2029 are valid in JSON but not in older JavaScript source.
        val json = message.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        val script = "window.WVJBBridge && window.WVJBBridge._fromNative($json);"
        if (bridgeReady) evaluateJavascript(script, null) else queued.add(script)
    }

    /** Runs on the main thread with one envelope sent by the page. */
    private fun receiveFromPage(json: String) {
        val message = try {
            JSONObject(json)
        } catch (e: Exception) {
            return
        }
        val responseId = message.optString("responseId")
        if (responseId.isNotEmpty()) {
            responseCallbacks.remove(responseId)?.onResult(fromJson(message.opt("responseData")))
            return
        }
        val callbackId = message.optString("callbackId")
        val respond = WVJBResponseCallback { response ->
            if (callbackId.isNotEmpty()) {
                sendToPage(JSONObject().put("responseId", callbackId).put("responseData", toJson(response)))
            }
        }
        handlers[message.optString("handlerName")]?.handler(fromJson(message.opt("data")), respond)
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
        is Map<*, *> -> JSONObject(value)
        is Collection<*> -> JSONArray(value)
        else -> value.toString()
    }

    private fun fromJson(value: Any?): Any? = if (value == null || value == JSONObject.NULL) null else value

    /** Called by the page on the WebView's JavaBridge thread; work moves to the main thread. */
    private inner class NativeEndpoint {
        @JavascriptInterface
        fun postMessage(json: String) {
            mainHandler.post { receiveFromPage(json) }
        }
    }

    private companion object {
        const val NATIVE_NAME = "WVJBNative"

        val BRIDGE_JS = """
            (function () {
              if (window.WVJBBridge) { return; }
              var handlers = {}, callbacks = {}, seq = 0;
              function post(message) { window.$NATIVE_NAME.postMessage(JSON.stringify(message)); }
              window.WVJBBridge = {
                registerHandler: function (name, handler) { handlers[name] = handler; },
                callHandler: function (name, data, callback) {
                  var message = { handlerName: name, data: data === undefined ? null : data };
                  if (typeof callback === 'function') {
                    var id = 'page_' + (++seq);
                    callbacks[id] = callback;
                    message.callbackId = id;
                  }
                  post(message);
                },
                _fromNative: function (message) {
                  if (message.responseId) {
                    var callback = callbacks[message.responseId];
                    delete callbacks[message.responseId];
                    if (callback) { callback(message.responseData); }
                    return;
                  }
                  var respond = function (response) {
                    if (message.callbackId) {
                      post({ responseId: message.callbackId, responseData: response === undefined ? null : response });
                    }
                  };
                  var handler = handlers[message.handlerName];
                  if (handler) { handler(message.data, respond); }
                }
              };
              document.dispatchEvent(new Event('WVJBBridgeReady'));
            })();
        """.trimIndent()
    }
}
