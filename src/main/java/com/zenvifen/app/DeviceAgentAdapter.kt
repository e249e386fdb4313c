/*
 * Shows device agents in a RecyclerView, and each row takes one of two layouts depending on
 * item.showsAddDevice. When it is true, the row shows an add-device button and a delete button.
 * When it is false, it shows a manage-device panel with a badge holding the managed-device count.
 * Each bind sets every click listener, using null for the controls that are hidden. A recycled
 * Holder therefore keeps no handler from another item or from the other mode. The list is replaced
 * as a whole through submitList, which triggers a full refresh.
 */
package com.zenvifen.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.model.DeviceAgentItem

class DeviceAgentAdapter(
    private val onManageDeviceClick: (DeviceAgentItem) -> Unit,
    private val onAddDeviceClick: (DeviceAgentItem) -> Unit,
    private val onDeleteClick: (DeviceAgentItem) -> Unit
) : RecyclerView.Adapter<DeviceAgentAdapter.Holder>() {

    private val items = mutableListOf<DeviceAgentItem>()

    fun submitList(newItems: List<DeviceAgentItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_agent, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], onManageDeviceClick, onAddDeviceClick, onDeleteClick)
    }

    override fun getItemCount(): Int = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_agent_title)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_agent_subtitle)
        private val tvLastUsed: TextView = itemView.findViewById(R.id.tv_agent_last_used)
        private val layoutManage: LinearLayout = itemView.findViewById(R.id.layout_manage_device_btn)
        private val tvBadge: TextView = itemView.findViewById(R.id.tv_manage_device_badge)
        private val tvAdd: TextView = itemView.findViewById(R.id.tv_add_device_btn)
        private val btnDelete: ImageButton = itemView.findViewById(R.id.btn_delete_agent)

        fun bind(
            item: DeviceAgentItem,
            onManageDeviceClick: (DeviceAgentItem) -> Unit,
            onAddDeviceClick: (DeviceAgentItem) -> Unit,
            onDeleteClick: (DeviceAgentItem) -> Unit
        ) {
            val context = itemView.context
            val dash = context.getString(R.string.device_placeholder_dash)
            // A null or blank name shows the dash placeholder. The subtitle is trimmed first, so a
            // subtitle of only spaces falls back to the no-description text.
            tvTitle.text = item.name?.takeIf { it.isNotBlank() } ?: dash
            tvSubtitle.text = item.subtitle?.trim()?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.device_agent_no_description)
            // A missing or blank last time shows a literal "-" inside the format, not the dash
            // resource.
            tvLastUsed.text = context.getString(
                R.string.device_last_used_format,
                item.lastTime?.trim()?.takeIf { it.isNotEmpty() } ?: "-"
            )

            // The count is shown as a plain number, with no cap or formatting.
            tvBadge.text = item.managedDeviceCount.toString()

            val hasAddDevice = item.showsAddDevice
            // The mode flag drives three controls together: when it is true, the manage panel is
            // GONE and the add and delete buttons are VISIBLE; when it is false, the reverse.
            layoutManage.visibility = if (hasAddDevice) View.GONE else View.VISIBLE
            tvAdd.visibility = if (hasAddDevice) View.VISIBLE else View.GONE
            btnDelete.visibility = if (hasAddDevice) View.VISIBLE else View.GONE

            // Listeners are set again on every bind, including null, because holders are reused.
            // Otherwise a row recycled from the other mode would keep a lambda that captured the
            // earlier item.
            layoutManage.setOnClickListener(
                if (hasAddDevice) null else View.OnClickListener { onManageDeviceClick(item) }
            )
            tvAdd.setOnClickListener(
                if (hasAddDevice) View.OnClickListener { onAddDeviceClick(item) } else null
            )
            btnDelete.setOnClickListener(
                if (hasAddDevice) View.OnClickListener { onDeleteClick(item) } else null
            )
        }
    }
}
