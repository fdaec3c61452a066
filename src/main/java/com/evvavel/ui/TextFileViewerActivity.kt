/*
 * Activity that shows plain text in a single view, taken either from an inline string extra or
 * from a file whose path comes in another extra, with an optional toolbar title.
 */
package com.evvavel.ui

import android.os.Bundle
import com.evvavel.databinding.ActivityTextFileViewerBinding
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.LibUtils

internal class TextFileViewerActivity : EvvavelBaseActivity() {
    internal companion object {
        const val TEXT_FILE_VIEWER_TITLE_EXTRA =
            "com.evvavel.TEXT_FILE_VIEWER_TITLE_EXTRA"
        const val TEXT_FILE_PATH_EXTRA = "com.evvavel.TEXT_FILE_PATH_EXTRA"
        const val TEXT_CONTENT_EXTRA = "com.evvavel.TEXT_CONTENT_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityTextFileViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val title = intent.getStringExtra(TEXT_FILE_VIEWER_TITLE_EXTRA)
        // Without the title extra, the toolbar keeps its default title.
        if (title != null) binding.evvavelToolbar.title = title
        var content = ""
        // Inline content wins whenever the extra holds text (Settings sends an empty one along
        // with the file path). The file path is read otherwise.
        if (!intent.getStringExtra(TEXT_CONTENT_EXTRA).isNullOrEmpty()) {
            content = intent.getStringExtra(TEXT_CONTENT_EXTRA) ?: ""
        } else {
            val filePath = intent.getStringExtra(TEXT_FILE_PATH_EXTRA)
            // The path may be null here if the extra is missing; it is passed on unchanged to
            // LibUtils.readFromFile.
            content = LibUtils.readFromFile(filePath)
        }
        binding.contentTextView.text = content
    }
}
