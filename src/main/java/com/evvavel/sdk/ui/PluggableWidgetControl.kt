package com.evvavel.sdk.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.PluggableWidgetControlBinding
import com.evvavel.sdk.extensions.getActivity
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateMachine
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import org.json.JSONObject
import wendu.webviewjavascriptbridge.WVJBWebView

/**
 * WebView control which is able to read widgets from the API and load them
 *
 * @param [context] Application or Activity context.
 * @param [attrs] The attributes of the XML tag that is inflating the view.
 * @param [defStyle] An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
 * @param [defStyleRes] A resource identifier of a style resource that supplies default values for the view, used only if [defStyle] is 0 or can't be found in the theme
 */
open class PluggableWidgetControl @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {

    companion object {
        /**
         * Form widget payload sent by preload(). It is inserted verbatim as the JSON "data" value,
         * so it must stay valid JSON.
         */
        private const val PRELOAD_DATA = """
            {
                "UI": "https://assets.widgets.example/webApps/main/widgets/index.html",
                "Data": {
                    "WIDGET_TYPE": "form",
                    "WIDGET_RESULT_LABEL":"",
                    "WIDGET_CONFIG":""
                }
            }
        """
    }

    private var stateMachine: StateMachine? = null
    private val binding: PluggableWidgetControlBinding =
            PluggableWidgetControlBinding.inflate(LayoutInflater.from(context), this)
    private val webView: WVJBWebView by lazy {
        binding.wvJBWebView
    }

    private val bridgeUrl = "https://assets.widgets.example/webApps/bridge/JS-bridge.html"

    /**
     * Runs after binding is set, because property initializers and init blocks execute in
     * declaration order.
     */
    init {
        webView.settings.also {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
            // Pages cannot read local files or reach other origins through file URLs.
            it.allowFileAccess = false
            it.allowFileAccessFromFileURLs = false
            it.allowUniversalAccessFromFileURLs = false
            // Lets widget pages start media, such as a camera stream, without a tap.
            it.mediaPlaybackRequiresUserGesture = false
            it.cacheMode = WebSettings.LOAD_DEFAULT
        }
        initialize()
    }

    /**
     * Called when the widget is initialized
     */
    private fun initialize() {
        (context.getActivity() as? FragmentActivity)?.let { activity ->
            webView.webChromeClient = object : WebChromeClient() {
                // This client is set only when the context resolves to a FragmentActivity.
                // Otherwise the default WebChromeClient denies permission requests.
                override fun onPermissionRequest(request: PermissionRequest?) {

                    // Any request that includes video capture goes through the camera check, and
                    // all of its resources are granted together.
                    if (request?.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                        cameraPermissionRequest(activity, request)

                    } else {
                        super.onPermissionRequest(request)
                    }
                }
            }
        }

        // Results sent after close() are dropped because stateMachine is null. Non-string payloads
        // arrive as an empty string.
        webView.registerHandler("sendResults") { data, _ ->
            stateMachine?.receivedResult(KeywordManager.PLUGGABLE_WIDGET_RESULT_KEY, data as? String ?: "")
        }

        webView.loadUrl(bridgeUrl)

    }

    /**
     * This is opening the widgets.
     *
     * @param data data received from the server by the library
     * @param stateMachine the referenced statema chine that is processing the current state
     */
    fun open(data: String, stateMachine: StateMachine?) {
        this.stateMachine = stateMachine

        // Invalid JSON, a missing key or a non-boolean value all fall back to false, which pins
        // the web view to the parent's top.
        val showAvatar = try {
            JSONObject(data).getBoolean("SHOW_AVATAR")
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        // Cloning keeps every other constraint, so only the web view's top anchor moves.
        ConstraintSet().also {
            it.clone(this)

            when (showAvatar) {
                true -> it.connect(R.id.wvJBWebView, ConstraintSet.TOP, R.id.pluggable_widget_guideline, ConstraintSet.TOP)
                false -> it.connect(R.id.wvJBWebView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            }
            it.applyTo(this)
        }
        // Config values are interpolated without escaping and data is inserted raw, so data must
        // already be valid JSON. Removing newlines leaves a single line of JSON.
        val wvData = """
        {
            "config": ${"""
        {
            "lang": "${Localization.currentLanguageCode}",
            "oauthToken": "${LibUtils.readToken().accessToken}",
            "region": "${EvvavelApi.baseUrl}",
            "sessionID": "${LibUtils.conversationSessionID}",
            "theme": "${Themes.currentThemeName}"
        }
        """.trimIndent().replace("\n","")},
            "data": $data 
        }
        """.trimIndent().replace("\n","")

        webView.callHandler("init", wvData)

        visibility = VISIBLE
    }

    /**
     * Called for the camera permission
     *
     * @param parent parent activity of the permission dialog
     * @param webPermissionRequest the webview permission request
     *
     */
    private fun cameraPermissionRequest(parent: FragmentActivity, webPermissionRequest: PermissionRequest?) {

        // When the permission is already granted, the page's request is granted at once with no
        // prompt.
        if (ActivityCompat.checkSelfPermission(parent,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // You can directly use the resources from the `PermissionRequest`
            // if the camera permission is granted.
            webPermissionRequest?.grant(webPermissionRequest.resources)
        } else {

            // Otherwise, request the permission from the user.
            val permissionRequest = parent.permissionsBuilder(Manifest.permission.CAMERA).build()

            permissionRequest.addListener(object : com.fondesa.kpermissions.request.PermissionRequest.Listener {
                override fun onPermissionsResult(result: List<PermissionStatus>) {
                    if (result.allGranted()) {
                        webPermissionRequest?.grant(webPermissionRequest.resources)

                    } else {
                        webPermissionRequest?.deny()
                    }

                    // The listener removes itself after one result, so each prompt resolves its
                    // web request only once.
                    permissionRequest.removeListener(this)
                }
            })
            permissionRequest.send()
        }
    }

    /**
     * Closes the widget control and unregister the state machine
     */
    fun close() {
        // Clearing the state machine before reloading the bridge drops any result the page still
        // sends.
        stateMachine = null
        visibility = INVISIBLE
        webView.loadUrl(bridgeUrl)
    }

    /**
     * Sends the default widget data to the webview's init handler
     */
    fun preload() {
        // Same payload shape as open(), but visibility and the state machine are left unchanged.
        val wvData = """
        {
            "config": ${"""
        {
            "lang": "${Localization.currentLanguageCode}",
            "oauthToken": "${LibUtils.readToken().accessToken}",
            "region": "${EvvavelApi.baseUrl}",
            "sessionID": "${LibUtils.conversationSessionID}",
            "theme": "${Themes.currentThemeName}"
        }
        """.trimIndent().replace("\n","")},
            "data": $PRELOAD_DATA 
        }
        """.trimIndent().replace("\n","")
        webView.callHandler("init", wvData)
    }
}
