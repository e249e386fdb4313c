/*
 * Shows the devices bound to the user, optionally narrowed to one user config, and lets the user
 * unbind a device or switch its agent. onCreate wires the views and listeners. onResume and
 * pull-to-refresh both go through loadDeviceList, which blocks overlapping loads and copies each
 * successful result into deviceItems and the adapter. The unbind and switch actions each run a
 * repository call behind a loading dialog, then reload the list on success or show an alert on
 * failure. The empty-state button finishes with RESULT_OK and a flag asking the caller to show the
 * agent tab.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.model.DeviceBindItem
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.widget.DeviceBottomPopup
import com.zenvifen.app.widget.LoadingDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.launch

class ManageDeviceActivity : BaseActivity() {

    companion object {
        const val EXTRA_SWITCH_TO_AGENT_TAB = "manage_device_switch_to_agent_tab"
        const val EXTRA_USER_CONFIG_ID = "manage_device_user_config_id"

        /**
         * Sets only the config id extra. onCreate treats any value of zero or below as no filter.
         */
        fun createIntent(
            context: Context,
            userConfigId: Int,
        ): Intent = Intent(context, ManageDeviceActivity::class.java)
            .putExtra(EXTRA_USER_CONFIG_ID, userConfigId)
    }

    private val repository = DeviceRepository()
    /**
     * Stays null unless the launching intent carried a positive id. It is passed to every
     * fetchDeviceList call unchanged.
     */
    private var filterUserConfigId: Int? = null

    private lateinit var rv: RecyclerView
    private lateinit var swipe: SmartRefreshLayout
    private lateinit var layoutEmpty: View
    private lateinit var btnEmptyAction: TextView

    private lateinit var adapter: DeviceBoundAdapter

    private val deviceItems: MutableList<DeviceBindItem> = mutableListOf()
    /**
     * Becomes true after the first fetch completes, even a failed one, so the empty layout cannot
     * appear before any response has arrived.
     */
    private var deviceListLoaded = false
    /**
     * Shared guard for onResume and pull-to-refresh, so at most one fetch coroutine runs at a
     * time.
     */
    private var isLoadingDevices = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val argId = intent.getIntExtra(EXTRA_USER_CONFIG_ID, -1)
        // A missing extra reads as -1 and becomes null, and so does 0. An extra of 7 stays 7.
        filterUserConfigId = if (argId > 0) argId else null

        setContentView(R.layout.activity_manage_device)

        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(android.R.color.white)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        swipe = findViewById(R.id.swipe_manage_device)
        rv    = findViewById(R.id.rv_manage_device)
        layoutEmpty = findViewById(R.id.layout_manage_device_empty)
        btnEmptyAction = findViewById(R.id.btn_manage_device_empty_action)

        adapter = DeviceBoundAdapter(
            onUnbindClick = { item -> confirmUnbindDevice(item) },
            onSwitchAgentClick = { item -> switchAgent(item) },
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        swipe.setOnRefreshListener {
            loadDeviceList(isPullRefresh = true)
        }
        btnEmptyAction.setOnClickListener {
            // 空状态：返回上一页，并请求切到智能体 tab。
            setResult(RESULT_OK, Intent().putExtra(EXTRA_SWITCH_TO_AGENT_TAB, true))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on every return to this screen, so the list is fetched
        // each time the screen becomes visible.
        loadDeviceList()
    }

    private fun loadDeviceList(isPullRefresh: Boolean = false) {
        if (isLoadingDevices) {
            // The load already running may not be a pull refresh, and then it would never stop
            // this spinner, so the spinner is stopped here with no delay.
            if (isPullRefresh) swipe.finishRefresh(0)
            return
        }
        isLoadingDevices = true
        lifecycleScope.launch {
            try {
                val result = repository.fetchDeviceList(filterUserConfigId)
                // Set before the failure check, so a failed first load still counts as loaded for
                // later updateEmptyState calls.
                deviceListLoaded = true
                // A failed fetch keeps the list as it was and shows the error.
                result.onFailure { error ->
                    showMessage(error.message.orEmpty())
                    return@launch
                }
                val items = result.getOrNull().orEmpty()
                deviceItems.clear()
                deviceItems.addAll(items)
                // 提交列表副本，而不是同一集合。
                adapter.submitList(deviceItems.toList())
                updateEmptyState()
            } finally {
                // The finally block also runs on the early return@launch after a failure, so the
                // guard is always cleared and a pull spinner always stops.
                isLoadingDevices = false
                if (isPullRefresh) swipe.finishRefresh()
            }
        }
    }

    private fun updateEmptyState() {
        // Visible only when a fetch has completed and the last successful result had no items. On
        // failure this is not re-evaluated, so the previous visibility stays.
        layoutEmpty.visibility = if (deviceListLoaded && deviceItems.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun switchAgent(item: DeviceBindItem) {
        // A null, empty or whitespace-only id trims to an empty string and stops here before any
        // network call.
        val deviceId = item.resolvedDeviceId?.trim().orEmpty()
        if (deviceId.isEmpty()) {
            showMessage(getString(R.string.device_missing_bind_target))
            return
        }
        lifecycleScope.launch {
            val agentResult = repository.fetchAgentList()
            agentResult.fold(
                onSuccess = { list ->
                    val options = list
                        .mapNotNull { row ->
                            val name = row.name?.trim().orEmpty()
                            // Rows whose name is null or blank after trimming are dropped. If
                            // every row is dropped, the no-agents message is shown instead of the
                            // popup.
                            if (name.isEmpty()) null else DeviceBottomPopup.AgentOption(row.userConfigRowId, name)
                        }
                    if (options.isEmpty()) {
                        showMessage(getString(R.string.device_no_available_agents))
                        return@launch
                    }
                    DeviceBottomPopup(this@ManageDeviceActivity).show(
                        content = DeviceBottomPopup.Content.SwitchAgent(
                            options = options,
                            preferredAgentName = item.agentName,
                        ),
                        onConfirm = { userConfigId ->
                            val targetId = userConfigId.toIntOrNull()
                            if (targetId == null) {
                                showMessage(getString(R.string.device_switch_failed_format, "无效的智能体ID"))
                                return@show
                            }
                            val loading = LoadingDialog.create(this@ManageDeviceActivity, getString(R.string.device_switch_loading)).apply { show() }
                            lifecycleScope.launch {
                                val updateResult = repository.updateUserConfig(deviceId, targetId)
                                // The dialog is dismissed before the result is checked, so it
                                // closes on both success and failure.
                                loading.dismiss()
                                updateResult.fold(
                                    onSuccess = { loadDeviceList() },
                                    onFailure = { showMessage(getString(R.string.device_switch_failed_format, it.message.orEmpty())) },
                                )
                            }
                        },
                    )
                },
                onFailure = { showMessage(getString(R.string.device_load_agents_failed_format, it.message.orEmpty())) },
            )
        }
    }

    private fun confirmUnbindDevice(item: DeviceBindItem) {
        // The device id is checked only after the user confirms, so a missing id is reported at
        // that point rather than when the dialog opens.
        AlertDialog.Builder(this)
            .setMessage(R.string.device_confirm_unbind)
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.device_action_confirm) { _, _ ->
                val deviceId = item.resolvedDeviceId?.trim().orEmpty()
                if (deviceId.isEmpty()) {
                    showMessage(getString(R.string.device_missing_unbind_target))
                    return@setPositiveButton
                }
                val loading = LoadingDialog.create(this, getString(R.string.device_unbind_loading)).apply { show() }
                lifecycleScope.launch {
                    val result = repository.unbindDevice(deviceId)
                    // Dismissed whatever the outcome, before the result is examined. On success
                    // the list is refetched, subject to the same in-progress guard.
                    loading.dismiss()
                    result.fold(
                        onSuccess = { loadDeviceList() },
                        onFailure = { showMessage(getString(R.string.device_unbind_failed_format, it.message.orEmpty())) },
                    )
                }
            }
            .show()
    }

    private fun showMessage(message: String) {
        // Every error and notice on this screen goes through this plain dialog. A null error
        // message is passed in as an empty string through orEmpty.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

}
