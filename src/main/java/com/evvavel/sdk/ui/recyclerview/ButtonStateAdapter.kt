/*
 * Shows a list of optional image headers followed by one button per string in the data list. Each
 * row's string decides whether it appears as a text button or as an image button that Picasso
 * loads from it. Adapter positions are split in two: positions below headers.size map to headers,
 * and the rest map to data at position minus headers.size. getItemViewType and onBindViewHolder
 * both rely on that offset. Whether the data list holds exactly one row chooses between the single
 * and multi layouts, and clicks report the data index through ItemClickListener.
 */
package com.evvavel.sdk.ui.recyclerview

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.flexbox.FlexboxLayoutManager
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ButtonStateMultiImageBinding
import com.evvavel.sdk.databinding.ButtonStateMultiTextBinding
import com.evvavel.sdk.databinding.ButtonStateSingleImageBinding
import com.evvavel.sdk.databinding.ButtonStateSingleTextBinding
import com.evvavel.sdk.databinding.RoundedCornersImageBinding
import com.evvavel.sdk.extensions.getDpToPx
import com.evvavel.sdk.utils.Themes
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer

internal class ButtonStateAdapter(private val itemClickListener: ItemClickListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by setData; it starts empty, so getItemCount equals headers.size until
     * data is set.
     */
    private var data: List<String> = mutableListOf()

    val headersSize get() = headers.size
    private var headers = mutableListOf<HeaderItem>()


    /**
     * Appending a header shifts every data row down one adapter position, so the whole list is
     * refreshed.
     */
    fun addImageHeaderItem(url: String) {
        headers.add(ImageHeaderItem(url))
        notifyDataSetChanged()
    }

    fun setData(data: List<String>) {
        this.data = data
        notifyDataSetChanged()
    }

    fun clearHeaders() {
        headers.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SINGLE_TEXT_ITEM -> SingleTextButtonViewHolder.from(parent)
            TYPE_MULTI_TEXT_ITEM -> MultiTextButtonViewHolder.from(parent)
            TYPE_SINGLE_IMAGE_ITEM -> SingleImageButtonViewHolder.from(parent)
            TYPE_MULTI_IMAGE_ITEM -> MultiImageButtonViewHolder.from(parent)
            else -> ImageHeaderViewHolder.from(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only meaningful for item holders; for a header it is negative, e.g. position 0 with two
        // headers gives -2.
        val index = position - headers.size

        if (holder is IItemViewHolder) {
            val row = data[index]
            holder.bind(row)
            // The listener gets the data index, not the adapter position: with one header, adapter
            // position 3 reports 2.
            holder.itemView.setOnClickListener { itemClickListener.onClick(index) }
        }

        else if (holder is IHeaderViewHolder) {
            // Headers are indexed by the raw position. The cast holds while ImageHeaderItem is the
            // only HeaderItem subclass, so a new subclass needs its own branch here.
            val headerItem = headers[position] as ImageHeaderItem
            holder.bind(headerItem.url)
        }
    }

    override fun getItemCount() = headers.size + data.size

    /**
     * Takes a data index, not an adapter position, and returns an empty string when the index is
     * out of range.
     */
    fun getItemData(position: Int): String {
        return data.getOrNull(position) ?: ""
    }

    override fun getItemViewType(position: Int): Int {

        return when {
            position < headers.size -> {
                TYPE_IMAGE_HEADER
            }
            else -> {
                val index = position - headers.size
                val row = data[index]

                when {
                    data.size == 1 -> {
                        when {
                            URLUtil.isValidUrl(row) -> TYPE_SINGLE_IMAGE_ITEM
                            else -> TYPE_SINGLE_TEXT_ITEM
                        }
                    }
                    else -> {
                        when {
                            URLUtil.isValidUrl(row) -> TYPE_MULTI_IMAGE_ITEM
                            else -> TYPE_MULTI_TEXT_ITEM
                        }
                    }
                }
            }

        }
    }

    /**
     * Items and headers share the same bind signature, so separate interfaces are what let
     * onBindViewHolder tell them apart.
     */
    interface IItemViewHolder {
        fun bind(itemText: String)
    }

    interface IHeaderViewHolder {
        fun bind(itemText: String)
    }

    /**
     * Two constructors are needed because the single and multi bindings share no common type,
     * though both expose a selectBtn.
     */
    open class TextButtonViewHolder : RecyclerView.ViewHolder, IItemViewHolder {

        private lateinit var selectBtn: Button

        constructor(binding: ButtonStateMultiTextBinding) : super(binding.root) {
            selectBtn = binding.selectBtn
            applyThemeColors()
        }

        constructor(binding: ButtonStateSingleTextBinding) : super(binding.root) {
            selectBtn = binding.selectBtn
            applyThemeColors()
        }

        private fun applyThemeColors() {
            Themes.stylizeAssessmentButton(selectBtn)
        }


        override fun bind(itemText: String) {
            selectBtn.text = itemText
        }
    }

    /**
     * Uses the inflated layout as is, so a lone text button keeps the layout's own size.
     */
    class SingleTextButtonViewHolder(
            binding: ButtonStateSingleTextBinding
    ) : TextButtonViewHolder(binding) {
        companion object {
            fun from(parent: ViewGroup): SingleTextButtonViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ButtonStateSingleTextBinding.inflate(layoutInflater, parent, false)
                return SingleTextButtonViewHolder(binding)
            }
        }
    }

    class MultiTextButtonViewHolder(
            binding: ButtonStateMultiTextBinding
    ) : TextButtonViewHolder(binding) {
        companion object {
            fun from(parent: ViewGroup): MultiTextButtonViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ButtonStateMultiTextBinding.inflate(layoutInflater, parent, false)
                // Multi rows get a flex basis so that several fit on one line.
                fixMultiItemLayoutParams(binding)
                return MultiTextButtonViewHolder(binding)
            }

        }
    }

    open class ImageButtonViewHolder : RecyclerView.ViewHolder, IItemViewHolder {
        private lateinit var imageButton: ImageButton

        constructor(binding: ButtonStateMultiImageBinding) : super(binding.root) {
            imageButton = binding.selectBtn
            applyThemeColors()
        }

        constructor(binding: ButtonStateSingleImageBinding) : super(binding.root) {
            imageButton = binding.selectBtn
            applyThemeColors()
        }

        private fun applyThemeColors() {
            Themes.stylizeAssessmentImageButton(imageButton)
        }

        /**
         * Created once per holder after the superclass constructor has run. If it is null, Picasso
         * is given no error image.
         */
        private val errorDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.image_not_available)

        override fun bind(itemText: String) {
            // Clears the recycled holder's previous picture so it isn't shown while the new URL
            // loads.
            imageButton.setImageResource(android.R.color.transparent)
            Picasso.get().load(itemText).also {
                if (errorDrawable != null) it.error(errorDrawable)
            }
                    .into(imageButton)
        }
    }

    class SingleImageButtonViewHolder(
            binding: ButtonStateSingleImageBinding
    ) : ImageButtonViewHolder(binding) {
        companion object {
            fun from(parent: ViewGroup): SingleImageButtonViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ButtonStateSingleImageBinding.inflate(layoutInflater, parent, false)
                return SingleImageButtonViewHolder(binding)
            }
        }
    }

    class MultiImageButtonViewHolder(
            binding: ButtonStateMultiImageBinding
    ) : ImageButtonViewHolder(binding) {
        companion object {
            fun from(parent: ViewGroup): MultiImageButtonViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ButtonStateMultiImageBinding.inflate(layoutInflater, parent, false)
                fixMultiItemLayoutParams(binding)
                return MultiImageButtonViewHolder(binding)
            }
        }
    }


    class ImageHeaderViewHolder(private val binding: RoundedCornersImageBinding)
        : RecyclerView.ViewHolder(binding.root), IHeaderViewHolder {
        /**
         * Gates zooming; it is true only after the current URL has loaded successfully.
         */
        private var imageLoaded = false

        private val errorDrawable = ContextCompat.getDrawable(itemView.context, R.drawable.image_not_available)

        init {
            Themes.stylizeCircularProgressBar(binding.progressIndicator)
            errorDrawable?.setTint(Themes.primaryColor)
        }

        override fun bind(itemText: String) {

            // Reset before loading so a recycled holder can't open the zoom view with the previous
            // header's image.
            imageLoaded = false
            binding.imageView.setOnClickListener { openZoomImageView(itemText) }

            binding.imageView.setImageResource(android.R.color.transparent)
            binding.progressIndicator.visibility = View.VISIBLE
            // fit and centerInside scale the image to the view's measured size without cropping
            // it.
            Picasso.get().load(itemText).also {
                if (errorDrawable != null) it.error(errorDrawable)
            }
                    .fit()
                    .centerInside()
                    .into(binding.imageView, object : Callback {
                        override fun onSuccess() {
                            binding.progressIndicator.visibility = View.GONE
                            imageLoaded = true
                        }

                        override fun onError(e: Exception) {
                            // imageLoaded stays false, so tapping the error image does nothing.
                            binding.progressIndicator.visibility = View.GONE
                        }
                    })
        }

        private fun openZoomImageView(url: String) {
            // The viewer reuses the drawable already shown in the header instead of loading the
            // URL again.
            if (url.isNotEmpty() && imageLoaded) {
                val sourceView = binding.imageView
                StfalconImageViewer.Builder<String>(itemView.context, arrayOf(url)) { view, _ ->
                    view.setImageDrawable(sourceView.drawable)
                }.withBackgroundColor(Color.WHITE)
                        .withTransitionFrom(sourceView)
                        .show()
            }
        }

        companion object {
            fun from(parent: ViewGroup): ImageHeaderViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = RoundedCornersImageBinding.inflate(layoutInflater, parent, false)
                // Full width with a fixed height of 180 dp converted to pixels, so in a flexbox
                // each header fills a whole line.
                binding.root.layoutParams = FlexboxLayoutManager.LayoutParams(
                        FlexboxLayoutManager.LayoutParams.MATCH_PARENT,
                        getDpToPx(180)
                )
                return ImageHeaderViewHolder(binding)
            }
        }
    }

    /**
     * Wraps a lambda; the Int it receives is a data index as computed in onBindViewHolder.
     */
    class ItemClickListener(private val clickListener: (position: Int) -> Unit) {
        fun onClick(position: Int) = clickListener(position)
    }

    companion object {
        /**
         * Only the values need to be distinct, and onCreateViewHolder treats any unknown type as a
         * header.
         */
        private const val TYPE_IMAGE_HEADER = 1001
        private const val TYPE_SINGLE_TEXT_ITEM = 1002
        private const val TYPE_MULTI_TEXT_ITEM = 1003
        private const val TYPE_SINGLE_IMAGE_ITEM = 1004
        private const val TYPE_MULTI_IMAGE_ITEM = 1005

        /**
         * Only acts when the inflated root already carries Flexbox LayoutParams, which it gets
         * when inflated into a RecyclerView laid out by FlexboxLayoutManager. A basis of 0.45
         * gives each item 45% of the line width, so two fit per line. Reassigning layoutParams
         * applies the change to the view.
         */
        fun fixMultiItemLayoutParams(binding: ViewBinding) {
            val multiItemLayoutParams = binding.root.layoutParams
            if (multiItemLayoutParams is FlexboxLayoutManager.LayoutParams) {
                multiItemLayoutParams.flexBasisPercent = 0.45f
                binding.root.layoutParams = multiItemLayoutParams
            }
        }

    }
}
