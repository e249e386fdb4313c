/*
 * Binds market agent rows for a RecyclerView from a private list the adapter owns. submitList
 * replaces every row and redraws them all, while appendList adds rows at the end and reports only
 * the new range, which suits paged loading. Each row shows the item's display name and
 * description, sends row taps to onItemClick, and wires its add button to onAddClick only while
 * the item is not added. Existing rows have no per-item update here, so a changed added state
 * appears after a new submitList.
 */
package com.zenvifen.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.model.MarketAgentItem

class MarketListAdapter(
    private val onItemClick: (MarketAgentItem) -> Unit,
    private val onAddClick: (MarketAgentItem) -> Unit,
) : RecyclerView.Adapter<MarketListAdapter.Holder>() {

    /**
     * Items are copied in, so later changes to a caller's list do not reach the adapter.
     */
    private val items = ArrayList<MarketAgentItem>()

    fun submitList(newItems: List<MarketAgentItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * With 20 rows and 10 new ones, this notifies an insert of 10 starting at position 20; an
     * empty list notifies a count of 0.
     */
    fun appendList(more: List<MarketAgentItem>) {
        val start = items.size
        items.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_market_agent,
            parent,
            false,
        )
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], onItemClick, onAddClick)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.tv_market_item_title)
        private val subtitle: TextView = itemView.findViewById(R.id.tv_market_item_subtitle)
        private val addBtn: TextView = itemView.findViewById(R.id.btn_market_add)

        fun bind(
            item: MarketAgentItem,
            onItemClick: (MarketAgentItem) -> Unit,
            onAddClick: (MarketAgentItem) -> Unit,
        ) {
            title.text = item.displayName
            subtitle.text = item.displayDes
            // Set on every bind because holders are recycled and the lambda must capture the
            // current item.
            itemView.setOnClickListener { onItemClick(item) }

            if (item.isAdded) {
                addBtn.text = itemView.context.getString(R.string.market_action_added)
                addBtn.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.market_button_added_text),
                )
                addBtn.setBackgroundResource(R.drawable.bg_market_add_button_added)
                // Clearing the listener stops an added row from firing a stale add. Setting a
                // listener, even null, makes the view clickable, so clickable is cleared after it.
                addBtn.setOnClickListener(null)
                addBtn.isClickable = false
            } else {
                addBtn.text = itemView.context.getString(R.string.market_action_add)
                addBtn.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
                addBtn.setBackgroundResource(R.drawable.bg_market_add_button)
                // A recycled holder may have shown an added item with clicks turned off, so
                // clickable is restored before the listener is set.
                addBtn.isClickable = true
                addBtn.setOnClickListener { onAddClick(item) }
            }
        }
    }
}
