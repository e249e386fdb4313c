/*
 * Shows AI record entries in a RecyclerView from a list the adapter owns, which callers either
 * replace through submitList or extend at the end through appendList. Each Holder fills in the
 * title, the plain-text body, the category and the time. It also connects the row, the more
 * button, and both the folder icon and the category label to the callbacks passed in. The more and
 * folder callbacks get the adapter position the row had when it was bound.
 */
package com.zenvifen.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.model.AIRecordItem
import com.zenvifen.app.util.strippingMarkdownForPlainTextDisplay

class AIRecordListAdapter(
    private val onItemClick: (AIRecordItem) -> Unit,
    private val onMoreClick: (AIRecordItem, Int) -> Unit,
    private val onFolderClick: (AIRecordItem, Int) -> Unit
) : RecyclerView.Adapter<AIRecordListAdapter.Holder>() {

    /**
     * The adapter keeps its own list, so rows depend only on what was last passed to submitList or
     * appendList.
     */
    private val items = mutableListOf<AIRecordItem>()

    fun submitList(newItems: List<AIRecordItem>) {
        items.clear()
        items.addAll(newItems)
        // No diff is computed, so a replacement redraws every visible row.
        notifyDataSetChanged()
    }

    fun appendList(more: List<AIRecordItem>) {
        // The start index is read before adding, so the inserted range lines up: with 20 rows and
        // 10 new ones, rows 20 to 29 are reported as inserted, and an empty list reports a count
        // of 0.
        val start = items.size
        items.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ai_record, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], position, onItemClick, onMoreClick, onFolderClick)
    }

    override fun getItemCount(): Int = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvBody: TextView = itemView.findViewById(R.id.tv_body)
        private val btnMore: ImageButton = itemView.findViewById(R.id.btn_more)
        private val ivFolderIcon: ImageView = itemView.findViewById(R.id.iv_folder_icon)
        private val tvCategory: TextView = itemView.findViewById(R.id.tv_category)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)

        fun bind(
            item: AIRecordItem,
            position: Int,
            onItemClick: (AIRecordItem) -> Unit,
            onMoreClick: (AIRecordItem, Int) -> Unit,
            onFolderClick: (AIRecordItem, Int) -> Unit
        ) {
            tvTitle.text = item.title
            // Only the body has markdown removed; the title, category and time are shown as given.
            tvBody.text = item.body.strippingMarkdownForPlainTextDisplay()
            tvCategory.text = item.category
            tvTime.text = item.time
            itemView.setOnClickListener { onItemClick(item) }
            btnMore.setOnClickListener { onMoreClick(item, position) }
            ivFolderIcon.setOnClickListener { onFolderClick(item, position) }
            // The category label and the folder icon both call onFolderClick, so tapping either
            // one behaves the same.
            tvCategory.setOnClickListener { onFolderClick(item, position) }
        }
    }
}
