/*
 * Inflates a toolbar layout into this frame and, when the context is an AppCompatActivity, makes
 * its toolbar the support action bar, with the up arrow shown, the built-in title hidden and the
 * arrow tinted with the theme's primary color. The title setter and setLogo share the logo and
 * title views: each first hides both through setEmpty and then shows only its own, so whichever is
 * called last decides what is visible. isHomeEnabled toggles the up arrow through the stored
 * action bar.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.evvavel.sdk.databinding.EvvavelToolbarBinding
import com.evvavel.sdk.utils.Themes

/**
 * The Evvavel toolbar view.
 *
 * @constructor Create empty Evvavel toolbar
 */
internal class EvvavelToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Passing this with attachToRoot true adds the inflated layout as this frame's child.
     */
    private val binding = EvvavelToolbarBinding.inflate(LayoutInflater.from(context), this, true)

    val actionButton: ImageButton
        get() = binding.actionButton
    val additionalActionButton: ImageButton
        get() = binding.additionalActionButton

    private var actionBar: ActionBar? = null

    init {

        // Set the toolbar as the action bar of the current activity
        if(context is AppCompatActivity) {
            context.setSupportActionBar(binding.toolbar)

            actionBar = context.supportActionBar
            actionBar?.setDisplayShowHomeEnabled(true)
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setDisplayShowCustomEnabled(true)
            actionBar?.setDisplayShowTitleEnabled(false)

            // Set the back button color
            val upArrow = binding.toolbar.navigationIcon!!
            // SRC_ATOP keeps the arrow's shape and paints its pixels in the primary color.
            upArrow.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Themes.primaryColor,
                BlendModeCompat.SRC_ATOP
            )
        }

        // Set the title color
        if(!isInEditMode) {
            // Skipped in the layout editor preview, where isInEditMode is true.
            Themes.stylizeTextColor(binding.toolbarTitle)
        }
    }

    fun setEmpty() {
        binding.toolbarLogo.visibility =  View.GONE
        binding.toolbarTitle.visibility = View.GONE
    }

    /**
     * For example, setting "Home" after setLogo(x) leaves only the title visible, while setting ""
     * leaves both hidden.
     */
    var title: String = ""
        set(title) {
        field = title
        setEmpty()

        binding.toolbarTitle.text = title
        binding.toolbarTitle.visibility = if(title.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setLogo(logoRes: Int?) {
        setEmpty()

        if(logoRes != null) {
            binding.toolbarLogo.setImageResource(logoRes)
            binding.toolbarLogo.visibility = View.VISIBLE
        } else {
            // Replaces any previous logo image with a transparent one before hiding the view.
            binding.toolbarLogo.setImageResource(android.R.color.transparent)
            binding.toolbarLogo.visibility = View.GONE
        }
    }

    var isHomeEnabled: Boolean = true
        set(enabled) {
        field = enabled
        // Does nothing when actionBar is null, which is the case if the context was not an
        // AppCompatActivity, though the field still keeps the value.
        actionBar?.setDisplayHomeAsUpEnabled(enabled)
    }
}
