/*
 * Shows category names in a RecyclerView and styles each row by focus, selected category and
 * playing group. Each row's focus and click listeners report the category and its adapter position
 * to the caller. updateList swaps the whole list through a DiffUtil diff, while updateSelection
 * redraws only the rows whose style may change. Styling reads selectedCategory and
 * playingChannelGroup when it runs, so both fields are set before any row is notified.
 */
package com.renmerix.tv.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renmerix.tv.R

class CategoryAdapter(
    initialList: List<String>,
    private var selectedCategory: String,
    private var playingChannelGroup: String?,
    private val onFocus: (String, Int) -> Unit,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Copied so that later changes to the caller's list cannot alter the shown rows without a
     * notify.
     */
    private var items: List<String> = initialList.toList()

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.categoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemCat = items[position]
        holder.name.text = itemCat

        updateItemStyle(holder.name, holder.itemView.hasFocus(), itemCat)

        // Each bind replaces this listener, so the captured itemCat always matches the row's
        // current category.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            updateItemStyle(holder.name, hasFocus, itemCat)
            if (hasFocus) onFocus(itemCat, holder.bindingAdapterPosition)
        }

        // A click reports focus first and then the click, so the caller has the position before
        // acting on the category.
        holder.itemView.setOnClickListener {
            onFocus(itemCat, holder.bindingAdapterPosition)
            onClick(itemCat)
        }
    }

    /**
     * Focus outranks selection and selection outranks playing. For example, with
     * playingChannelGroup "News" and "Movies" selected, an unfocused "Movies" gets the playing
     * background, while unfocused "News" and "All" get blue bold text.
     */
    private fun updateItemStyle(textView: TextView, hasFocus: Boolean, category: String) {
        val isSelectedCat = selectedCategory == category
        // "All" counts as playing whenever any group is playing, because it contains every group.
        val isPlayingCat = category == playingChannelGroup || (category == "All" && playingChannelGroup != null)

        if (hasFocus) {
            textView.setBackgroundResource(R.drawable.list_item_focused)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
        } else if (isSelectedCat) {
            textView.setBackgroundResource(R.drawable.list_item_playing)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
        } else if (isPlayingCat) {
            // Resource 0 clears the background left over from an earlier style on a recycled row.
            textView.setBackgroundResource(0)
            textView.setTextColor(Color.parseColor("#147FB7"))
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            textView.setBackgroundResource(0)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, android.graphics.Typeface.NORMAL)
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateList(newList: List<String>, selected: String, playing: String?) {
        val listCopy = newList.toList()
        // The diff is computed against the old items before they are replaced. The new selection
        // fields are set before dispatch, so rows rebound by the diff already see them.
        val diffResult = DiffUtil.calculateDiff(CategoryDiffCallback(items, listCopy))
        items = listCopy
        selectedCategory = selected
        playingChannelGroup = playing
        diffResult.dispatchUpdatesTo(this)
    }

    fun updateSelection(selected: String, playing: String?, force: Boolean = false) {
        val oldSelected = selectedCategory
        val oldPlaying = playingChannelGroup
        // With the same selection, the same playing group and no force, no row is redrawn.
        if (oldSelected == selected && oldPlaying == playing && !force) {
            return
        }
        
        selectedCategory = selected
        this.playingChannelGroup = playing

        // indexOf finds the first match or -1; the old and new selected and playing rows and "All"
        // are refreshed, each once.
        listOfNotNull(oldSelected, selected, oldPlaying, playing, "All").map(items::indexOf).distinct()
            .filter { it != -1 }.forEach(::notifyItemChanged)
    }

    class CategoryDiffCallback(
        private val oldList: List<String>,
        private val newList: List<String>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        /**
         * Categories are compared by name only, so identity and contents use the same test, and a
         * renamed category shows up as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]
    }
}
