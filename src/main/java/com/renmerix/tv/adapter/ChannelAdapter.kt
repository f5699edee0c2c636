/*
 * Shows Channel rows with a name and a logo, and highlights the row whose url equals
 * playingChannelUrl. The focus listener is set once per ViewHolder and looks the item up by
 * position. Click listeners are set at each bind and capture that bind's Channel. updateList
 * replaces the list through a DiffUtil diff, and updatePlayingUrl redraws only the old and new
 * playing rows.
 */
package com.renmerix.tv.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renmerix.tv.R
import com.renmerix.tv.model.Channel

class ChannelAdapter(
    initialList: List<Channel>,
    private var playingChannelUrl: String?,
    private val onFocus: (Int) -> Unit,
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    /**
     * Copied so that later changes to the caller's list cannot alter the shown rows without a
     * notify.
     */
    private var items: List<Channel> = initialList.toList()

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val root: LinearLayout = v as LinearLayout
        val txt: TextView = v.findViewById(R.id.channelName)
        val img: ImageView = v.findViewById(R.id.channelLogo)

        init {
            // Set once in init, so the item is looked up by position instead of being captured. At
            // NO_POSITION, ch is null, so the row counts as playing only when playingChannelUrl is
            // also null.
            root.setOnFocusChangeListener { _, hasFocus ->
                val currentPos = bindingAdapterPosition
                val ch = if (currentPos != RecyclerView.NO_POSITION) items[currentPos] else null
                updateStyle(root, txt, ch?.url == playingChannelUrl, hasFocus)
                if (hasFocus && currentPos != RecyclerView.NO_POSITION) {
                    onFocus(currentPos)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ch = items[position]
        holder.txt.text = ch.name
        
        // Passing the current focus lets a focused row that is rebound keep its focused look.
        updateStyle(holder.root, holder.txt, ch.url == playingChannelUrl, holder.root.hasFocus())
        
        // The same system image serves as the placeholder while loading and as the fallback when
        // the logo fails to load.
        Glide.with(holder.itemView.context)
            .load(ch.logo)
            .placeholder(android.R.drawable.ic_menu_report_image)
            .error(android.R.drawable.ic_menu_report_image)
            .into(holder.img)
            
        holder.root.setOnClickListener { onClick(ch) }
        holder.root.setOnLongClickListener {
            onLongClick(ch)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateList(newList: List<Channel>, playingUrl: String?) {
        val listCopy = newList.toList()
        val diffResult = DiffUtil.calculateDiff(ChannelDiffCallback(items, listCopy))
        items = listCopy
        // Set before dispatch so rows rebound by the diff use the new playing url.
        playingChannelUrl = playingUrl
        diffResult.dispatchUpdatesTo(this)
    }

    fun updatePlayingUrl(newUrl: String?) {
        val oldUrl = playingChannelUrl
        playingChannelUrl = newUrl
        
        // Only the first channel with each url is found. A result of -1 means no row matches, and
        // that refresh is skipped.
        val oldIdx = items.indexOfFirst { it.url == oldUrl }
        val newIdx = items.indexOfFirst { it.url == newUrl }
        
        if (oldIdx != -1) notifyItemChanged(oldIdx)
        if (newIdx != -1) notifyItemChanged(newIdx)
    }

    /**
     * Focus takes priority over playing. Text stays white in all three states; only the background
     * and the text weight change.
     */
    private fun updateStyle(root: LinearLayout, txt: TextView, isPlaying: Boolean, hasFocus: Boolean) {
        if (hasFocus) {
            root.setBackgroundResource(R.drawable.list_item_focused)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, android.graphics.Typeface.BOLD)
        } else if (isPlaying) {
            root.setBackgroundResource(R.drawable.list_item_playing)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, android.graphics.Typeface.BOLD)
        } else {
            root.setBackgroundResource(0)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, android.graphics.Typeface.NORMAL)
        }
    }

    class ChannelDiffCallback(
        private val oldList: List<Channel>,
        private val newList: List<Channel>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        /**
         * Rows match only when both id and group match, so the same id in another group is a
         * different row. Contents are compared with Channel's equals.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = 
            oldList[oldItemPosition].id == newList[newItemPosition].id && oldList[oldItemPosition].group == newList[newItemPosition].group
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = 
            oldList[oldItemPosition] == newList[newItemPosition]
    }
}
