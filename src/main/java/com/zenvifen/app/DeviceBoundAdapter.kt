/*
 * Lists bound devices in a RecyclerView and fills each row with values formatted through string
 * resources, using placeholders for missing fields. When a CCID is present, a copy control puts it
 * on the clipboard and shows a toast. The unbind and switch-agent controls pass the row's item to
 * the callbacks the caller supplied. The list is replaced as a whole through submitList, which
 * triggers a full refresh.
 */
package com.zenvifen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.data.model.DeviceBindItem

class DeviceBoundAdapter(
    private val onUnbindClick: (DeviceBindItem) -> Unit,
    private val onSwitchAgentClick: (DeviceBindItem) -> Unit
) : RecyclerView.Adapter<DeviceBoundAdapter.Holder>() {

    private val items = mutableListOf<DeviceBindItem>()

    fun submitList(newItems: List<DeviceBindItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_bound, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position], onUnbindClick, onSwitchAgentClick)
    }

    override fun getItemCount(): Int = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvMac: TextView = itemView.findViewById(R.id.tv_row_mac)
        private val tvLastLogin: TextView = itemView.findViewById(R.id.tv_row_last_login)
        private val tvVersion: TextView = itemView.findViewById(R.id.tv_row_version)
        private val tvCcid: TextView = itemView.findViewById(R.id.tv_row_ccid)
        private val tvCopy: TextView = itemView.findViewById(R.id.tv_copy_ccid)
        private val tvAgent: TextView = itemView.findViewById(R.id.tv_row_agent)
        private val tvUnbind: TextView = itemView.findViewById(R.id.tv_unbind_device)
        private val tvSwitchAgent: TextView = itemView.findViewById(R.id.tv_switch_agent)

        fun bind(
            item: DeviceBindItem,
            onUnbindClick: (DeviceBindItem) -> Unit,
            onSwitchAgentClick: (DeviceBindItem) -> Unit
        ) {
            val context = itemView.context
            val dash = context.getString(R.string.device_placeholder_dash)
            // Only null values fall back to the dash placeholder, so an empty or blank string is
            // inserted as it is. The last login time falls back to a literal "-" instead.
            tvName.text = item.deviceName ?: dash
            tvMac.text = context.getString(R.string.device_mac_address_format, item.macAddress ?: dash)
            tvLastLogin.text = context.getString(R.string.device_last_used_format, item.lastLogin ?: "-")
            tvVersion.text = context.getString(R.string.device_firmware_version_format, item.version ?: dash)
            tvCcid.text = context.getString(R.string.device_ccid_format, item.ccid ?: dash)
            tvAgent.text = context.getString(R.string.device_current_agent_format, item.agentName ?: dash)

            // Copying needs a CCID that is not null or blank. Otherwise the control is hidden and
            // its listener cleared, so a recycled row cannot copy another device's value.
            val showCopy = !item.ccid.isNullOrBlank()
            tvCopy.visibility = if (showCopy) View.VISIBLE else View.GONE
            tvCopy.setOnClickListener(
                if (showCopy) View.OnClickListener {
                    // The safe cast gives null if the service is not a ClipboardManager, and then
                    // no clip is set.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    // The clip holds item.ccid as captured at bind time, under the label "ccid".
                    cm?.setPrimaryClip(ClipData.newPlainText("ccid", item.ccid))
                    Toast.makeText(context, R.string.device_copy_success, Toast.LENGTH_SHORT).show()
                } else null
            )

            // Unlike copy, unbind and switch agent are always wired, whatever the item's fields
            // hold.
            tvUnbind.setOnClickListener { onUnbindClick(item) }
            tvSwitchAgent.setOnClickListener { onSwitchAgentClick(item) }
        }
    }
}
