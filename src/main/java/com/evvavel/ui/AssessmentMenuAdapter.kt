/*
 * Shows assessment menu items in a RecyclerView, preceded by one blank header row whose height is
 * a top content offset. Adapter position 0 is always that header, so item positions are shifted by
 * one: binding reads menuItemList[position - 1] and clicks report adapterPosition - 1. The
 * listener therefore receives an index into the item list. AssessmentMenuListener just wraps a
 * lambda that takes that index.
 */
package com.evvavel.ui

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.databinding.AssessmentMenuItemBinding
import com.evvavel.sdk.utils.Themes
import com.squareup.picasso.Picasso

internal class AssessmentMenuAdapter(
    private val menuItemList: List<AssessmentMenuItem>,
    private val contentOffsetTop: Int,
    private val clickListener: AssessmentMenuListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These are distinct view-type tags only; onCreateViewHolder treats any type other than
         * TYPE_HEADER as an item.
         */
        const val TYPE_HEADER = 1425
        const val TYPE_ITEM = 1424
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder.from(parent, contentOffsetTop)
            else -> ItemViewHolder.from(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                // Adapter position 3 maps to the third list entry, index 2. The header at 0 never
                // reaches here, because its holder is a HeaderViewHolder.
                val item = menuItemList[position - 1]
                holder.bind(item, clickListener)
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty item list still yields one row, the spacer header.
        return menuItemList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    private fun isHeader(pos: Int) = pos == 0

    internal class ItemViewHolder(private val binding: AssessmentMenuItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            // Theming is applied once per holder at creation, not on every bind.
            Themes.stylizeAssessmentListItem(binding.imageIcon, binding.textMenu, binding.itemBg)
        }

        fun bind(menuItem: AssessmentMenuItem, clickListener: AssessmentMenuListener) {
            if (!TextUtils.isEmpty(menuItem.iconUrl)) {
                Picasso.get().load(menuItem.iconUrl).fit().centerInside().into(binding.imageIcon)
            }
            binding.textMenu.text = menuItem.label
            itemView.setOnClickListener {
                // The position is read when the click happens, not at bind time, so it follows
                // later moves. Subtracting one skips the header.
                clickListener.onClick(adapterPosition - 1)
            }
        }

        companion object {
            fun from(parent: ViewGroup): ItemViewHolder {
                return ItemViewHolder(
                    AssessmentMenuItemBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                )
            }
        }
    }

    internal class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        companion object {
            fun from(parent: ViewGroup, contentOffsetTop: Int): HeaderViewHolder {
                val layout = FrameLayout(parent.context)
                // The header is an empty spacer: MATCH_PARENT width, and the height is
                // contentOffsetTop pixels, pushing the first item down.
                layout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentOffsetTop)
                return HeaderViewHolder(layout)
            }
        }
    }

    class AssessmentMenuItem(val iconUrl: String, val label: String)
    class AssessmentMenuListener(private val clickListener: (itemIndex: Int) -> Unit) {
        fun onClick(position: Int) = clickListener(position)
    }
}
