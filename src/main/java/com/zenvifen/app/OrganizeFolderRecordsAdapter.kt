/*
 * Shows folder records in a RecyclerView, each row with a title, a body with markdown stripped and
 * a time. Taps on the card or on the remove row go to the two callbacks given at construction. The
 * adapter keeps its own copy of the records. submitList replaces that copy and redraws every row,
 * while appendList adds to the end and reports only the new range, so paging callers should append
 * rather than resubmit.
 */
package com.zenvifen.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.app.data.model.OrganizeFolderRecord
import com.zenvifen.app.util.strippingMarkdownForPlainTextDisplay

class OrganizeFolderRecordsAdapter(
    private val onItemClick: (OrganizeFolderRecord) -> Unit,
    private val onRemoveClick: (OrganizeFolderRecord) -> Unit,
) : RecyclerView.Adapter<OrganizeFolderRecordsAdapter.VH>() {

    /**
     * Filled by addAll from the callers' lists, so later changes to a passed list do not reach the
     * adapter; only submitList and appendList change it.
     */
    private val items = mutableListOf<OrganizeFolderRecord>()

    fun submitList(list: List<OrganizeFolderRecord>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * For example, with 10 items and 5 appended, start is 10 and rows 10 to 14 are reported as
     * inserted. start must be read before addAll, or it would point past the new rows.
     */
    fun appendList(list: List<OrganizeFolderRecord>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardOuter: View = itemView.findViewById(R.id.card_outer)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_record_title)
        val tvBody: TextView = itemView.findViewById(R.id.tv_record_body)
        val tvTime: TextView = itemView.findViewById(R.id.tv_record_time)
        val rowRemove: View = itemView.findViewById(R.id.row_remove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_organize_folder_record, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val record = items[position]
        holder.tvTitle.text = record.title
        holder.tvBody.text = record.body.strippingMarkdownForPlainTextDisplay()
        holder.tvTime.text = record.time
        // Listeners capture the record, not the position, and are set again on every bind, so a
        // recycled holder always reports its current record.
        holder.cardOuter.setOnClickListener { onItemClick(record) }
        holder.rowRemove.setOnClickListener { onRemoveClick(record) }
    }

    override fun getItemCount(): Int = items.size
}
