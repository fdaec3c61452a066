/*
 * A screen that loads one URL from its intent into a WebView, with back and forward toolbar
 * buttons and an optional title. A simple-UI mode swaps the toolbar for a Done button. Callers use
 * start or startForResult, and both go through createIntent, so every extra is always present.
 * onCreate reads the extras, wires the toolbar, configures the WebView settings and client, then
 * loads the URL and shows a progress spinner until the first page finishes.
 * checkBackForwardButtons derives both toolbar buttons from the WebView history, at creation and
 * on every page start and finish.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityWebViewBinding
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.WebSettingsUtils

class WebViewActivity : EvvavelBaseActivity() {
    private lateinit var binding: ActivityWebViewBinding
    private var mUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing URL extra leaves mUrl empty, and that empty string is what gets loaded.
        mUrl = intent.getStringExtra(URL_EXTRA) ?: ""
        val title = intent.getStringExtra(TITLE_EXTRA)
        // start passes an empty title by default, which takes the setEmpty branch.
        if (title.isNullOrEmpty()) {
            binding.evvavelToolbar.setEmpty()
        } else {
            binding.evvavelToolbar.title = title
        }

        binding.doneButton.text = Localization.getString("DONE")
        binding.doneButton.setOnClickListener { finishActivityAnimated() }
        // Defaults to false, which shows the toolbar and hides the Done button.
        showSimpleUI(intent.getBooleanExtra(SIMPLE_UI_EXTRA, false))

        // The toolbar's primary action button serves as Back and the additional one as Forward,
        // both tinted with the theme's primary color.
        binding.evvavelToolbar.actionButton.setColorFilter(Themes.primaryColor, PorterDuff.Mode.SRC_ATOP)
        binding.evvavelToolbar.actionButton.setImageResource(R.drawable.ic_navigate_before)
        binding.evvavelToolbar.actionButton.setOnClickListener { binding.webView.goBack() }
        binding.evvavelToolbar.actionButton.visibility = View.VISIBLE

        binding.evvavelToolbar.additionalActionButton.setColorFilter(Themes.primaryColor, PorterDuff.Mode.SRC_ATOP)
        binding.evvavelToolbar.additionalActionButton.setImageResource(R.drawable.ic_navigate_next)
        binding.evvavelToolbar.additionalActionButton.setOnClickListener { binding.webView.goForward() }
        binding.evvavelToolbar.additionalActionButton.visibility = View.VISIBLE

        // JavaScript and DOM storage are on, and general file access is allowed, but pages loaded
        // from file URLs cannot reach other file or universal origins.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.settings.allowFileAccess = true
        binding.webView.settings.allowFileAccessFromFileURLs = false
        binding.webView.settings.allowUniversalAccessFromFileURLs = false
        WebSettingsUtils.handleWebSettings_setAppCachePath(binding.webView.settings, cacheDir.absolutePath)
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // History changes as a navigation starts, so the button state is refreshed here as
                // well as on finish.
                checkBackForwardButtons()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The spinner is shown only once, in onCreate, so later navigations finish without
                // a visible spinner.
                binding.progressBar.root.visibility = View.GONE

                checkBackForwardButtons()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // PDFs are shown through the Google Docs viewer
                return if (request != null && request.url.toString().endsWith(".pdf")) {
                    view!!.loadUrl(GOOGLE_DOCS + request.url)
                    true
                } else {
                    // Any other request falls through to the default client behavior, and the
                    // WebView loads it itself.
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        binding.webView.loadUrl(mUrl)

        // Set after loadUrl is called, and hidden again by onPageFinished.
        binding.progressBar.root.visibility = View.VISIBLE

        // At creation the history is empty, so both buttons start disabled at 0.5 alpha.
        checkBackForwardButtons()

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeRoundedShadowButton(binding.doneButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    private fun showSimpleUI(isSimpleUI: Boolean) {
        // Exactly one of the toolbar and the Done button container is visible at any time.
        binding.evvavelToolbar.visibility = if (!isSimpleUI) View.VISIBLE else View.GONE
        binding.doneButtonContainer.visibility = if (!isSimpleUI) View.GONE else View.VISIBLE
    }

    internal fun checkBackForwardButtons() {
        // Each button is fully opaque and enabled only when the WebView has history in that
        // direction; otherwise it is half transparent and disabled.
        if (binding.webView.canGoBack()) {
            binding.evvavelToolbar.actionButton.alpha = 1.0f
            binding.evvavelToolbar.actionButton.isEnabled = true
        } else {
            binding.evvavelToolbar.actionButton.alpha = 0.5f
            binding.evvavelToolbar.actionButton.isEnabled = false
        }
        if (binding.webView.canGoForward()) {
            binding.evvavelToolbar.additionalActionButton.alpha = 1.0f
            binding.evvavelToolbar.additionalActionButton.isEnabled = true
        } else {
            binding.evvavelToolbar.additionalActionButton.alpha = 0.5f
            binding.evvavelToolbar.additionalActionButton.isEnabled = false
        }
    }

    companion object {
        const val SIMPLE_UI_EXTRA = "com.evvavel.sdk.SIMPLE_UI_EXTRA"
        const val URL_EXTRA = "com.evvavel.sdk.URL_EXTRA"
        const val TITLE_EXTRA = "com.evvavel.sdk.TITLE_EXTRA"
        /**
         * The request code that startForResult passes, so the result comes back under 1001.
         */
        const val WEB_VIEW_ACTIVITY_ASK = 1001
        const val GOOGLE_DOCS = "https://docs.google.com/viewer?url="

        fun start(context: EvvavelBaseActivity, url: String, title: String = "") {
            // start never offers simple UI, because createIntent is called with its false default.
            context.startActivityAnimated(createIntent(context, url, title))
        }

        fun startForResult(context: EvvavelBaseActivity, url: String, title: String = "", simpleUI: Boolean = false) {
            context.startActivityAnimatedForResult(createIntent(context, url, title, simpleUI), WEB_VIEW_ACTIVITY_ASK)
        }

        private fun createIntent(context: Context, url: String, title: String = "", simpleUI: Boolean = false): Intent {
            // Every extra is always written, with an empty title by default, which onCreate treats
            // as no title.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(URL_EXTRA, url)
            intent.putExtra(TITLE_EXTRA, title)
            intent.putExtra(SIMPLE_UI_EXTRA, simpleUI)
            return intent
        }
    }
}
