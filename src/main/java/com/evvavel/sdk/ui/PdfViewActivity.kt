/*
 * Shows a PDF downloaded from a URL in a full-screen activity. Callers open it through start or
 * startForResult, which put the URL into an intent extra. onCreate reads that URL, shows a
 * progress bar, then downloads the file, or closes straight away if the URL is empty. The download
 * uses a Retrofit interface whose callbacks are posted to the main looper, so they can update
 * views. The response bytes go to the PDF view, which hides the progress bar once loaded, while a
 * network failure, an unsuccessful status or a missing body closes the screen the same way the
 * Done button does.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.databinding.ActivityPdfViewBinding
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

class PdfViewActivity : EvvavelBaseActivity() {
    private lateinit var binding: ActivityPdfViewBinding

    private var mUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPdfViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra becomes an empty string, which the check below treats as no URL.
        mUrl = intent.getStringExtra(URL_EXTRA) ?: ""

        binding.doneButton.text = Localization.getString("DONE")
        binding.doneButton.setOnClickListener {
            closePdfViewer()
        }
        // The progress bar is only hidden by the PDF view's onLoad callback. The other exit is
        // finishing the activity.
        binding.progressBar.root.visibility = View.VISIBLE
        if (mUrl.isNotEmpty()) {
            downloadPdf(mUrl)
        } else {
            closePdfViewer()
        }
        // This still runs after closePdfViewer, because finishing does not stop the rest of
        // onCreate.
        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeRoundedShadowButton(binding.doneButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    /**
     * Downloads pdf file from the specified url and displays it on a screen.
     *
     * @param url the url of the PDF file.
     */
    private fun downloadPdf(url: String) {
        RetrofitDownloadFile.Factory.create().download(url).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                closePdfViewer()
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // A successful status can still carry no body, so both checks are needed before
                // the body is read.
                if (response.isSuccessful && response.body() != null) {
                    val scrollHandle = DefaultScrollHandle(this@PdfViewActivity).apply {
                        setTextSize(18)
                        setTextColor(Color.parseColor("#80232325"))
                    }
                    // bytes() reads the whole body into one array, so the full file is held in
                    // memory before rendering.
                    binding.pdfView.fromBytes(response.body()?.bytes()).onLoad {
                        binding.progressBar.root.visibility = View.GONE
                    }.enableAnnotationRendering(true)
                        .scrollHandle(scrollHandle)
                        .spacing(10).load()
                } else {
                    closePdfViewer()
                }
            }
        })
    }

    private fun closePdfViewer() {
        finishActivityAnimated()
    }

    interface RetrofitDownloadFile {

        companion object Factory {
            fun create(): RetrofitDownloadFile {
                // An absolute URL passed to download replaces this base URL, and a relative one
                // resolves against it. The executor posts every callback onto the main thread.
                return Retrofit.Builder()
                    .baseUrl(EvvavelApi.baseUrl)
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build().create(RetrofitDownloadFile::class.java)
            }
        }

        @GET
        fun download(@Url url: String?): Call<ResponseBody>
    }

    companion object {
        const val PDF_VIEW_ACTIVITY = 1011
        const val URL_EXTRA = "com.evvavel.sdk.URL_EXTRA"

        fun start(context: EvvavelBaseActivity, url: String) {
            context.startActivityAnimated(createIntent(context, url))
        }

        /**
         * PDF_VIEW_ACTIVITY is the request code the caller receives back with the result.
         */
        fun startForResult(context: EvvavelBaseActivity, url: String) {
            context.startActivityAnimatedForResult(createIntent(context, url), PDF_VIEW_ACTIVITY)
        }

        private fun createIntent(
            context: Context,
            url: String
        ): Intent {
            return Intent(context, PdfViewActivity::class.java).apply {
                putExtra(URL_EXTRA, url)
            }
        }
    }
}
