/*
 * Shows a list of strings that can be preceded by header rows, and reports taps as an index into
 * the data list. Each header added with addHeader takes the next adapter position before the data
 * rows. A header is either a supplied View or an empty spacer of a given height. Headers only
 * accumulate in this code, and each addition refreshes the whole list. getHeadersSize lets callers
 * convert between adapter positions and data indices.
 */
package com.evvavel.sdk.ui.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.evvavel.sdk.databinding.ItemStringSpinnerBinding
import com.evvavel.sdk.utils.Themes

class SpinnerStateAdapter(
    private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 1000
        const val TYPE_ITEM = 1001
    }

    private var data: List<String> = listOf()
    /**
     * Insertion order is display order: the nth header added sits at adapter position n minus one.
     */
    private val headers: MutableList<HeaderItem> = mutableListOf()

    fun getHeadersSize() = headers.size

    fun addHeader(headerView: View) {
        headers.add(HeaderItem(view = headerView))
        notifyDataSetChanged()
    }

    fun addHeader(headerHeight: Int) {
        headers.add(HeaderItem(height = headerHeight))
        notifyDataSetChanged()
    }

    fun setData(data: List<String>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder.from(parent)
        } else {
            ItemViewHolder.from(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            // Example: with 2 headers, adapter position 5 maps to data index 3, which is what the
            // click listener reports and what getItemData expects.
            val dataPosition = position - headers.size
            val item = data[dataPosition]
            holder.bind(item)
            holder.itemView.setOnClickListener { itemClickListener.onClick(dataPosition) }
        } else if (holder is HeaderViewHolder) {
            // Headers come first, so a header's adapter position equals its index in this list.
            val header = headers[position]
            holder.bind(headerItem = header)
        }
    }

    override fun getItemCount(): Int {
        // Data rows plus header rows.
        return data.size + headers.size
    }

    fun getItemData(position: Int): String {
        // Takes a data index, not an adapter position; an index out of range returns an empty
        // string instead of throwing.
        return data.getOrNull(position) ?: ""
    }

    override fun getItemViewType(position: Int): Int {
        // Every position past the headers is a data row.
        return if (position < headers.size) TYPE_HEADER else TYPE_ITEM
    }

    class ItemClickListener(private val clickListener: (position: Int) -> Unit) {
        fun onClick(position: Int) = clickListener(position)
    }

    class ItemViewHolder(private val binding: ItemStringSpinnerBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            Themes.stylizeSpinnerItem(binding.itemText)
        }

        fun bind(itemText: String) {
            binding.itemText.text = itemText
        }

        companion object {
            fun from(parent: ViewGroup): ItemViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val binding = ItemStringSpinnerBinding.inflate(inflater, parent, false)
                return ItemViewHolder(binding)
            }
        }
    }

    class HeaderViewHolder(
        private val container: FrameLayout
    ) : RecyclerView.ViewHolder(container) {

        fun bind(headerItem: HeaderItem) {
            val headerView = headerItem.view

            if (headerView != null) {
                // Detach the header from any previous holder before reusing it
                (headerView.parent as? ViewGroup)?.removeView(headerView)
                container.layoutParams =
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                container.removeAllViews()
                container.addView(headerView)
            } else {
                // A spacer header with a fixed height in pixels; the default height of 0 gives an
                // empty, zero-height row.
                container.layoutParams =
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerItem.height)
                container.removeAllViews()
            }
        }

        companion object {
            fun from(parent: ViewGroup): HeaderViewHolder {
                // A bare container is built in code instead of inflated; bind replaces its layout
                // params for each header.
                val container = FrameLayout(parent.context)
                container.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                return HeaderViewHolder(container)
            }
        }
    }

    /**
     * When view is set, height is ignored.
     */
    class HeaderItem(val height: Int = 0, val view: View? = null)

}
