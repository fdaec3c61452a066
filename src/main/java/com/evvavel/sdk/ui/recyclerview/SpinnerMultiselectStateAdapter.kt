/*
 * Shows a tappable list of MultiselectItem rows followed by one footer row that holds a submit
 * button. Tapping a row flips the selected flag on the item object itself and applies the
 * exclusivity rules. It then reports the new selection to SelectionChangedListener and rebinds
 * every row, so the checkmarks and the footer's enabled state stay current. Submitting, from the
 * footer or from triggerSubmit, passes the items selected at that moment to SubmitListener. With
 * empty data only the footer shows, and it is disabled.
 */
package com.evvavel.sdk.ui.recyclerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ItemStringSpinnerMultiselectBinding
import com.evvavel.sdk.databinding.MultiselectClickButtonBinding
import com.evvavel.sdk.utils.Themes

class SpinnerMultiselectStateAdapter(
    private val selectionChangedListener: SelectionChangedListener,
    private val submitListener: SubmitListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type ids, used only to tell item rows from the footer row in onCreateViewHolder and
         * getItemViewType.
         */
        private const val TYPE_ITEM = 1001
        private const val TYPE_FOOTER = 1002
    }

    /**
     * Holds the caller's list reference, not a copy, so selection changes on these items are
     * visible to whoever supplied them.
     */
    private var data: List<MultiselectItem> = listOf()
    private var submitButtonText: String = ""
    /**
     * A View visibility constant for the footer button; it persists across setData calls.
     */
    private var submitButtonVisibility: Int = View.VISIBLE

    fun setData(data: List<MultiselectItem>, submitButtonText: String) {
        this.data = data
        this.submitButtonText = submitButtonText
        notifyDataSetChanged()
    }

    /**
     * Scans every item each call and keeps list order; it is empty when nothing is selected.
     */
    private fun getSelectedItems() = data.filter { it.selected }

    fun triggerSubmit() {
        submitListener.onSubmit(getSelectedItems())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ITEM) {
            ItemViewHolder.from(parent)
        } else {
            FooterViewHolder.from(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Index data.size is the footer; for example, with 3 items, positions 0 to 2 are rows and
        // position 3 is the footer.
        if (position < data.size) {
            val item = data[position]
            (holder as ItemViewHolder).bind(item = item)
            // The listener captures this bind's item, so a recycled holder gets a fresh listener
            // for its new item.
            holder.itemView.setOnClickListener {
                // An exclusive item clears all others; a regular item clears any exclusive ones
                if (item.isExclusive) {
                    // Example: tapping exclusive "None" while A and B are selected clears A and B,
                    // then turns None on; tapping None again leaves nothing selected.
                    data.filter { it != item }.forEach { it.selected = false }
                } else if (data.any { it.isExclusive }) {
                    // Clearing the exclusive items first means an exclusive item and a regular
                    // item are never selected at the same time.
                    data.filter { it.isExclusive }.forEach { it.selected = false }
                }

                // The toggle runs after the clearing, so the tapped item always ends up opposite
                // to its state before the tap.
                item.selected = !item.selected
                selectionChangedListener.onSelectionChange(selectedItems = getSelectedItems())
                // A full refresh is needed because clearing can change other rows and the footer's
                // enabled state.
                notifyDataSetChanged()
            }
        } else {
            (holder as FooterViewHolder).bind(
                text = submitButtonText,
                isEnabled = getSelectedItems().isNotEmpty(),
                visibility = submitButtonVisibility,
                onClick = { triggerSubmit() }
            )
        }
    }

    fun setSubmitButtonVisibility(visibility: Int) {
        this.submitButtonVisibility = visibility
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The extra slot is the footer, which is present even when data is empty.
        return data.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < data.size) TYPE_ITEM else TYPE_FOOTER
    }

    class SelectionChangedListener(private val selectionChangedListener: (selectedItems: List<MultiselectItem>) -> Unit) {
        fun onSelectionChange(selectedItems: List<MultiselectItem>) =
            selectionChangedListener(selectedItems)
    }

    class SubmitListener(private val submitListener: (selectedItems: List<MultiselectItem>) -> Unit) {
        fun onSubmit(selectedItems: List<MultiselectItem>) = submitListener(selectedItems)
    }

    class ItemViewHolder(private val binding: ItemStringSpinnerMultiselectBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            Themes.stylizeTextColor(binding.itemText)
            Themes.stylizeImageViewTint(binding.checkBoxImage)
        }

        fun bind(item: MultiselectItem) {
            binding.itemText.text = item.text

            // The checked branch reapplies the tint because an earlier unchecked bind on this
            // recycled holder may have removed it.
            if (item.selected) {
                binding.checkBoxImage.setImageResource(R.drawable.multi_select_checked)
                Themes.stylizeImageViewTint(binding.checkBoxImage)
            } else {
                binding.checkBoxImage.setImageResource(R.drawable.multi_select_unchecked)
                binding.checkBoxImage.clearColorFilter()
                binding.checkBoxImage.imageTintList = null
            }
        }

        companion object {
            fun from(parent: ViewGroup): ItemViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val binding = ItemStringSpinnerMultiselectBinding.inflate(inflater, parent, false)
                return ItemViewHolder(binding)
            }
        }
    }

    class FooterViewHolder(private val binding: MultiselectClickButtonBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            Themes.stylizeAssessmentButton(binding.submitButton)
        }

        /**
         * The click listener is replaced on every bind, so the button always calls the latest
         * callback.
         */
        fun bind(text: String, isEnabled: Boolean, visibility: Int, onClick: () -> Unit) {
            binding.submitButton.text = text
            binding.submitButton.isEnabled = isEnabled
            binding.submitButton.visibility = visibility
            binding.submitButton.setOnClickListener { onClick() }
        }

        companion object {
            fun from(parent: ViewGroup): FooterViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                val binding = MultiselectClickButtonBinding.inflate(inflater, parent, false)
                return FooterViewHolder(binding)
            }
        }

    }

}
