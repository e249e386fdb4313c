/*
 * Shows user folders in a RecyclerView, with an optional fixed new-folder cell at adapter position
 * 0. Taps and long presses are reported with the folder's index in the data list, not the adapter
 * position. Because of that leading cell, positions and folder indices are converted through
 * folderIndexForAdapterPosition and adapterPositionForFolderIndex. Selection is one adapter
 * position whose setter redraws only the old and new rows, and binding shows the check mark on the
 * row that matches it.
 */
package com.zenvifen.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenvifen.app.data.model.VisitUserFolderItem

class OrganizeFoldersAdapter(
    private val showNewFolderCell: Boolean,
    private val onNewFolderClick: () -> Unit,
    private val onFolderClick: (Int, VisitUserFolderItem) -> Unit,
    private val onFolderLongClick: (Int, VisitUserFolderItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val folders = mutableListOf<VisitUserFolderItem>()

    /**
     * Holds an adapter position, not a folder index, so callers holding a folder index should
     * convert it through adapterPositionForFolderIndex first. submitFolders does not reset it.
     */
    var selectedAdapterPosition: Int = RecyclerView.NO_POSITION
        set(value) {
            // Assigning the same value returns early, which avoids redundant redraws. Otherwise
            // both rows are rebound: changing 2 to 5 refreshes rows 2 and 5, and setting
            // NO_POSITION refreshes only the old row.
            if (field == value) return
            val old = field
            field = value
            if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
            if (value != RecyclerView.NO_POSITION) notifyItemChanged(value)
        }

    fun submitFolders(list: List<VisitUserFolderItem>) {
        folders.clear()
        folders.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns null for the new-folder cell, which maps to index -1, and for positions past the
     * end, so any adapter position can be passed.
     */
    fun folderItemAt(adapterPosition: Int): VisitUserFolderItem? {
        val i = folderIndexForAdapterPosition(adapterPosition)
        return if (i in folders.indices) folders[i] else null
    }

    /**
     * With the new-folder cell shown, adapter position 3 maps to folder index 2 and position 0
     * maps to -1. Without the cell, positions and indices are equal.
     */
    fun folderIndexForAdapterPosition(adapterPosition: Int): Int {
        return if (showNewFolderCell) adapterPosition - 1 else adapterPosition
    }

    fun adapterPositionForFolderIndex(folderIndex: Int): Int {
        return if (showNewFolderCell) folderIndex + 1 else folderIndex
    }

    override fun getItemViewType(position: Int): Int {
        if (showNewFolderCell && position == 0) return VIEW_NEW
        return VIEW_FOLDER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_NEW -> {
                val v = inflater.inflate(R.layout.item_organize_new_folder, parent, false)
                NewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.item_organize_folder, parent, false)
                FolderHolder(v)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NewHolder -> {
                holder.itemView.setOnClickListener { onNewFolderClick() }
            }
            is FolderHolder -> {
                val fi = folderIndexForAdapterPosition(position)
                // An out-of-range index returns before any view is set, so the holder keeps
                // whatever it showed before.
                val item = folders.getOrNull(fi) ?: return
                // A null fileCount counts as zero, which selects the wjjk image and the fixed
                // empty-folder subtitle. Any other count picks wjj and a subtitle made of the
                // count plus a fixed suffix, so 3 gives "3" followed by that suffix.
                val count = item.fileCount ?: 0
                val isEmpty = count == 0

                holder.ivBg.setImageResource(if (isEmpty) R.drawable.wjjk else R.drawable.wjj)
                holder.tvTitle.text = item.title
                holder.tvSubtitle.text = if (isEmpty) "空文件夹" else "${count}份文件"

                // Compared with the adapter position because selectedAdapterPosition stores
                // positions, not folder indices.
                holder.ivCheck.visibility =
                    if (position == selectedAdapterPosition) View.VISIBLE else View.GONE

                holder.itemView.setOnClickListener { onFolderClick(fi, item) }
                // Returning true consumes the long press, so no ordinary click fires after it.
                holder.itemView.setOnLongClickListener {
                    onFolderLongClick(fi, item)
                    true
                }
            }
        }
    }

    /**
     * Adds one row for the new-folder cell when it is shown, so an empty folder list still has one
     * item.
     */
    override fun getItemCount(): Int = folders.size + if (showNewFolderCell) 1 else 0

    private class NewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class FolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBg: ImageView = itemView.findViewById(R.id.iv_folder_bg)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_folder_title)
        val tvSubtitle: TextView = itemView.findViewById(R.id.tv_folder_subtitle)
        val ivCheck: ImageView = itemView.findViewById(R.id.iv_selected_check)
    }

    companion object {
        private const val VIEW_NEW = 0
        private const val VIEW_FOLDER = 1
    }
}
