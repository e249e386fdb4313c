/*
 * Shows a two-tab screen of the user's agents and bound devices, plus a smart-analysis switch.
 * Both tabs share one RecyclerView, and the selected tab decides which adapter is attached. Each
 * time the screen becomes visible, refreshForVisibleState runs: it reloads the selected tab's list
 * from DeviceRepository into a backing list and its adapter, and updateEmptyState then picks the
 * empty view from the "loaded" flag and list size. Bind, unbind, switch-agent and delete actions
 * first go through a popup or dialog, then call the repository and reload the affected lists.
 * Without a session token the lists are cleared, the switch shows off and actions open login
 * instead.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvifen.app.base.BaseFragment
import com.zenvifen.app.data.model.DeviceAgentItem
import com.zenvifen.app.data.model.DeviceBindItem
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.DeviceRepository
import com.zenvifen.app.widget.DeviceBottomPopup
import com.zenvifen.app.widget.LoadingDialog
import com.zenvifen.app.widget.PersonalizationSegmentView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment(R.layout.fragment_device) {

    companion object {
        /**
         * SharedPreferences key under which the last known smart-analysis state is cached, so the
         * switch can show a value before the server answers.
         */
        private const val KEY_INTELLIGENT_ANALYSIS = "device.intelligentAnalysis"
    }

    /**
     * One repository instance per fragment; every network call below goes through it.
     */
    private val repository = DeviceRepository()

    private lateinit var tvTabAgents: TextView
    private lateinit var tvTabDevices: TextView
    private lateinit var segmentSmartAnalysis: PersonalizationSegmentView
    private lateinit var ivAnalysisInfo: ImageView
    private lateinit var swipe: SmartRefreshLayout
    private lateinit var rv: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var btnEmptyAction: TextView
    private lateinit var tvEmptyTip: TextView
    private lateinit var agentAdapter: DeviceAgentAdapter
    private lateinit var deviceAdapter: DeviceBoundAdapter
    /**
     * 0 means the agents tab and 1 means the devices tab; updateTabSelection, updateEmptyState and
     * the refresh listener all branch on this value.
     */
    private var selectedTabIndex = 0
    /**
     * Stays false until the first fetch for that tab finishes or the user is found to be signed
     * out, so the empty view does not appear before any data has arrived.
     */
    private var agentListLoaded = false
    private var deviceListLoaded = false

    /**
     * The result is ignored; after login returns, onResume runs refreshForVisibleState and picks
     * up the new session.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    /**
     * If the manage screen asks to go to the agents tab, only that switch happens, and it loads
     * the agent list; any other result reloads both lists, because the device screen may have
     * changed either one.
     */
    private val manageDeviceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val d = result.data
        if (d != null && d.getBooleanExtra(
                ManageDeviceActivity.EXTRA_SWITCH_TO_AGENT_TAB,
                false
            )
        ) {
            switchToAgentSubtabFromEmptyDeviceList()
            return@registerForActivityResult
        }
        loadAgentList()
        loadDeviceList()
    }

    /**
     * Backing lists for the adapters; a copy is submitted each time so later clear/addAll here
     * never alters the list an adapter already holds.
     */
    private val agentItems = mutableListOf<DeviceAgentItem>()
    private val deviceItems = mutableListOf<DeviceBindItem>()
    /**
     * Guards that keep a second fetch of the same list from starting while one is in flight; they
     * are reset in finally, so a failed or cancelled fetch still releases them.
     */
    private var isLoadingAgents = false
    private var isLoadingDevices = false

    /**
     * Reads the cached switch state, treating a key that was never written as on.
     */
    private val intelligentAnalysisOn: Boolean
        get() = requireContext().getSharedPreferences("device_page", Context.MODE_PRIVATE)
            .let { prefs ->
                if (!prefs.contains(KEY_INTELLIGENT_ANALYSIS)) true
                else prefs.getBoolean(KEY_INTELLIGENT_ANALYSIS, true)
            }

    /**
     * apply() writes asynchronously, but the in-memory preferences see the new value at once, so
     * the next intelligentAnalysisOn read returns it.
     */
    private fun setIntelligentAnalysisOn(value: Boolean) {
        requireContext().getSharedPreferences("device_page", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INTELLIGENT_ANALYSIS, value)
            .apply()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        tvTabAgents = view.findViewById(R.id.tv_tab_agents)
        tvTabDevices = view.findViewById(R.id.tv_tab_devices)
        segmentSmartAnalysis = view.findViewById(R.id.segment_smart_analysis)
        ivAnalysisInfo = view.findViewById(R.id.iv_analysis_info)
        swipe = view.findViewById(R.id.swipe_device)
        rv = view.findViewById(R.id.rv_device)
        layoutEmpty = view.findViewById(R.id.layout_device_empty)
        btnEmptyAction = view.findViewById(R.id.btn_device_empty_action)
        tvEmptyTip = view.findViewById(R.id.tv_device_empty_tip)

        // Managing an agent goes through manageDeviceLauncher so that the screen's result can
        // redirect or reload this screen.
        agentAdapter = DeviceAgentAdapter(
            onManageDeviceClick = { item ->
                manageDeviceLauncher.launch(
                    ManageDeviceActivity.createIntent(requireContext(), item.userConfigRowId)
                )
            },
            onAddDeviceClick = { item -> showBindDevicePopup(item) },
            onDeleteClick = { item -> confirmDeleteAgent(item) }
        )

        deviceAdapter = DeviceBoundAdapter(
            onUnbindClick = { item -> confirmUnbindDevice(item) },
            onSwitchAgentClick = { item -> switchAgent(item) }
        )

        rv.layoutManager = LinearLayoutManager(requireContext())
        // The agents tab is the initial tab, matching selectedTabIndex = 0.
        rv.adapter = agentAdapter

        // Pull-to-refresh reloads only the visible tab; the load methods end the refresh animation
        // themselves.
        swipe.setOnRefreshListener {
            if (selectedTabIndex == 0) loadAgentList(isPullRefresh = true)
            else loadDeviceList(isPullRefresh = true)
        }

        tvTabAgents.setOnClickListener { switchToTab(0, triggerLoad = true) }
        tvTabDevices.setOnClickListener { switchToTab(1, triggerLoad = true) }
        ivAnalysisInfo.setOnClickListener { showSmartAnalysisInfoPopup() }
        btnEmptyAction.setOnClickListener { onEmptyActionTapped() }
        expandAnalysisInfoHitArea()

        // Turning on always returns false, so the segment never flips itself to on. It only shows
        // on after login and the confirm popup lead to a successful updateSmartAnalysis(true).
        // Turning off is allowed at once and handled by onChanged.
        segmentSmartAnalysis.shouldAllowChangeTo = { nextOn ->
            if (nextOn) {
                if (!UserSessionManager.hasToken) {
                    openLogin()
                    false
                } else {
                    showSmartAnalysisConfirmPopup()
                    false
                }
            } else {
                true
            }
        }
        // Only the off direction reaches the server from here; the on direction goes through the
        // confirm popup's callback instead.
        segmentSmartAnalysis.onChanged = { on ->
            if (!on) updateSmartAnalysis(false)
        }
        // Brings the switch, the tab styles and the empty view into a consistent state before any
        // data has loaded.
        applyIntelligentAnalysisSegmentForDisplay()
        updateTabSelection()
        updateEmptyState()
    }

    private fun expandAnalysisInfoHitArea() {
        // Grows the info icon's touch area by 12dp on each side; at density 3.0 that is 36px, so a
        // 72px icon gets a 144px-square hit area. The work is posted so that layout has run and
        // getHitRect returns real bounds. A parent holds only one TouchDelegate, so this replaces
        // any earlier one.
        val extraPx = (12 * resources.displayMetrics.density).toInt()
        ivAnalysisInfo.post {
            val parent = ivAnalysisInfo.parent as? View ?: return@post
            val r = android.graphics.Rect()
            ivAnalysisInfo.getHitRect(r)
            r.left -= extraPx; r.top -= extraPx; r.right += extraPx; r.bottom += extraPx
            parent.touchDelegate = android.view.TouchDelegate(r, ivAnalysisInfo)
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment skips the refresh here; onHiddenChanged covers the moment it is shown
        // again.
        if (!isHidden) refreshForVisibleState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Handles show/hide transactions, which do not call onResume; the view check skips calls
        // that come before the view exists.
        if (!hidden && view != null) refreshForVisibleState()
    }

    private fun refreshForVisibleState() {
        // When signed out, both lists are marked loaded and emptied, so the empty view with its
        // login action appears instead of stale data.
        if (!UserSessionManager.hasToken) {
            agentListLoaded = true
            deviceListLoaded = true
            agentItems.clear()
            deviceItems.clear()
            agentAdapter.submitList(emptyList())
            deviceAdapter.submitList(emptyList())
            segmentSmartAnalysis.applyOn(false)
            updateEmptyState()
            return
        }
        // Shows the cached switch value first, then asks the server; only the selected tab's list
        // is fetched.
        applyIntelligentAnalysisSegmentForDisplay()
        loadSmartAnalysisStatus()
        if (selectedTabIndex == 0) loadAgentList() else loadDeviceList()
    }

    private fun switchToTab(index: Int, triggerLoad: Boolean) {
        // Restyling and swapping the adapter happen only on a real change, but a tap on the
        // current tab still reloads it when triggerLoad is set.
        if (selectedTabIndex != index) {
            selectedTabIndex = index
            updateTabSelection()
            updateEmptyState()
        }
        if (triggerLoad) {
            if (index == 0) loadAgentList() else loadDeviceList()
        }
    }

    private fun updateTabSelection() {
        applyTabStyle(tvTabAgents, selectedTabIndex == 0)
        applyTabStyle(tvTabDevices, selectedTabIndex == 1)
        rv.adapter = if (selectedTabIndex == 0) agentAdapter else deviceAdapter
    }

    private fun applyTabStyle(tv: TextView, selected: Boolean) {
        tv.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (selected) R.color.market_text_tab_selected else R.color.market_text_secondary
            )
        )
        // Typeface.create with a numeric weight needs API 28 (P); below that only the BOLD and
        // NORMAL styles are available.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val weight = if (selected) 600 else 400
            tv.typeface = android.graphics.Typeface.create(
                android.graphics.Typeface.SANS_SERIF,
                weight,
                false
            )
        } else {
            val style = if (selected) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL
            tv.setTypeface(android.graphics.Typeface.SANS_SERIF, style)
        }
    }

    private fun updateEmptyState() {
        if (selectedTabIndex == 0) {
            btnEmptyAction.setText(R.string.device_go_market)
            tvEmptyTip.setText(R.string.device_empty_agent_tip)
            // Shows the empty view only when that tab has finished a load and its list is empty;
            // both the button text and the tip change with the tab.
            layoutEmpty.visibility = if (agentListLoaded && agentItems.isEmpty()) View.VISIBLE else View.GONE
        } else {
            btnEmptyAction.setText(R.string.device_go_agent)
            tvEmptyTip.setText(R.string.device_empty_device_tip)
            layoutEmpty.visibility = if (deviceListLoaded && deviceItems.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun onEmptyActionTapped() {
        if (selectedTabIndex == 0) {
            // On the agents tab the action selects the market item in the host activity's bottom
            // navigation; if that view is absent, the safe calls do nothing.
            if (!UserSessionManager.hasToken) openLogin()
            else activity?.findViewById<BottomNavigationView>(R.id.bottom_nav)?.selectedItemId = R.id.nav_market
        } else {
            if (!UserSessionManager.hasToken) openLogin()
            else switchToAgentSubtabFromEmptyDeviceList()
        }
    }

    /** 切换到智能体子页并加载；设备管理页返回结果与空状态按钮共用。 */
    private fun switchToAgentSubtabFromEmptyDeviceList() {
        switchToTab(0, triggerLoad = true)
    }

    private fun loadAgentList(isPullRefresh: Boolean = false) {
        // The signed-out branch also ends a pull refresh, so the spinner never hangs.
        if (!UserSessionManager.hasToken) {
            agentListLoaded = true
            agentItems.clear()
            agentAdapter.submitList(emptyList())
            updateEmptyState()
            if (isPullRefresh) swipe.finishRefresh()
            return
        }
        if (isLoadingAgents) {
            // A pull refresh that arrives while a fetch is running is ended at once (zero delay);
            // the running fetch is not restarted.
            if (isPullRefresh) swipe.finishRefresh(0)
            return
        }
        isLoadingAgents = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = repository.fetchAgentList()
                // Set before checking the result, so a failed first fetch still counts as loaded.
                agentListLoaded = true
                // A failed fetch keeps the list as it was and shows the error.
                result.onFailure { error ->
                    showMessage(getString(R.string.device_load_agents_failed_format, error.message ?: ""))
                    return@launch
                }
                agentItems.clear()
                // A successful but null payload becomes an empty list.
                agentItems.addAll(result.getOrNull().orEmpty())
                agentAdapter.submitList(agentItems.toList())
                updateEmptyState()
            } finally {
                isLoadingAgents = false
                // Runs even after the failure branch's early return, so the spinner and the busy
                // flag are always reset.
                if (isPullRefresh) swipe.finishRefresh()
            }
        }
    }

    /**
     * Mirrors loadAgentList for the devices tab, with its own flag, backing list and adapter.
     */
    private fun loadDeviceList(isPullRefresh: Boolean = false) {
        if (!UserSessionManager.hasToken) {
            deviceListLoaded = true
            deviceItems.clear()
            deviceAdapter.submitList(emptyList())
            updateEmptyState()
            if (isPullRefresh) swipe.finishRefresh()
            return
        }
        if (isLoadingDevices) {
            if (isPullRefresh) swipe.finishRefresh(0)
            return
        }
        isLoadingDevices = true
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = repository.fetchDeviceList()
                deviceListLoaded = true
                // A failed fetch keeps the list as it was and shows the error.
                result.onFailure { error ->
                    showMessage(error.message.orEmpty())
                    return@launch
                }
                deviceItems.clear()
                deviceItems.addAll(result.getOrNull().orEmpty())
                deviceAdapter.submitList(deviceItems.toList())
                updateEmptyState()
            } finally {
                isLoadingDevices = false
                if (isPullRefresh) swipe.finishRefresh()
            }
        }
    }

    /**
     * A signed-out user always sees off, whatever value is cached.
     */
    private fun applyIntelligentAnalysisSegmentForDisplay() {
        if (UserSessionManager.hasToken) {
            segmentSmartAnalysis.applyOn(intelligentAnalysisOn)
        } else {
            segmentSmartAnalysis.applyOn(false)
        }
    }

    /**
     * Only a successful read changes anything; on failure the switch keeps showing the cached
     * value.
     */
    private fun loadSmartAnalysisStatus() {
        if (!UserSessionManager.hasToken) return
        viewLifecycleOwner.lifecycleScope.launch {
            repository.fetchSmartAnalysisEnabled().onSuccess { on ->
                setIntelligentAnalysisOn(on)
                segmentSmartAnalysis.applyOn(on)
            }
        }
    }

    private fun showSmartAnalysisInfoPopup() {
        DeviceBottomPopup(requireContext()).show(
            DeviceBottomPopup.Content.IntelligentAnalysisInfo,
            onConfirm = {}
        )
    }

    private fun showSmartAnalysisConfirmPopup() {
        DeviceBottomPopup(requireContext()).show(
            DeviceBottomPopup.Content.IntelligentAnalysisConfirmEnable,
            onConfirm = { updateSmartAnalysis(true) }
        )
    }

    /**
     * Without a token, the switch is forced off and login opens instead of a request being sent.
     */
    private fun updateSmartAnalysis(enabled: Boolean) {
        if (!UserSessionManager.hasToken) {
            segmentSmartAnalysis.applyOn(false)
            openLogin()
            return
        }
        val loading = LoadingDialog.create(requireContext(), getString(R.string.device_loading))
        loading.show()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.updateSmartAnalysis(enabled)
            loading.dismiss()
            result.onSuccess {
                setIntelligentAnalysisOn(enabled)
                segmentSmartAnalysis.applyOn(enabled)
                // After a successful update, the server is asked again, so the cache and the
                // switch end up showing the server's value.
                loadSmartAnalysisStatus()
            }.onFailure { error ->
                segmentSmartAnalysis.applyOn(!enabled)
                showMessage(error.message ?: "")
            }
        }
    }

    private fun showBindDevicePopup(item: DeviceAgentItem) {
        if (!UserSessionManager.hasToken) {
            openLogin()
            return
        }
        DeviceBottomPopup(requireContext()).show(
            DeviceBottomPopup.Content.BindDevice,
            onConfirm = { serialCode ->
                val loading = LoadingDialog.create(requireContext(), getString(R.string.device_bind_loading))
                loading.show()
                viewLifecycleOwner.lifecycleScope.launch {
                    // The serial code comes from the popup and the config id from the tapped agent
                    // row.
                    val result = repository.bindDevice(serialCode, item.resolvedUserConfigId)
                    loading.dismiss()
                    result.onSuccess {
                        // After a bind succeeds the screen moves to the devices tab without
                        // triggerLoad and then loads both lists explicitly, so the agents tab is
                        // also current when the user goes back to it.
                        if (selectedTabIndex != 1) { selectedTabIndex = 1; updateTabSelection() }
                        updateEmptyState()
                        loadDeviceList()
                        loadAgentList()
                    }.onFailure { error ->
                        showMessage(getString(R.string.device_bind_failed_format, error.message ?: ""))
                    }
                }
            }
        )
    }

    /**
     * Deleting shows no loading dialog; on success only the agent list is reloaded.
     */
    private fun confirmDeleteAgent(item: DeviceAgentItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.device_confirm_delete_agent)
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.device_action_confirm) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    repository.deleteUserConfig(item.userConfigRowId)
                        .onSuccess { loadAgentList() }
                        .onFailure { error ->
                            showMessage(getString(R.string.device_delete_failed_format, error.message ?: ""))
                        }
                }
            }
            .show()
    }

    private fun switchAgent(item: DeviceBindItem) {
        // A null or blank device id stops the action with a message before any request is made.
        val deviceId = item.resolvedDeviceId?.trim().orEmpty()
        if (deviceId.isEmpty()) {
            showMessage(getString(R.string.device_missing_bind_target))
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Fetches a fresh agent list for the choices rather than using agentItems, so the
            // options match the server even if the agents tab was never loaded.
            val result = repository.fetchAgentList()
            result.onSuccess { agents ->
                val emptyDash = getString(R.string.device_placeholder_dash)
                // Each agent becomes an option; a null or blank name becomes the dash placeholder,
                // so "  " shows as the dash string.
                val options = agents.map { agent ->
                    DeviceBottomPopup.AgentOption(
                        userConfigId = agent.userConfigRowId,
                        name = agent.name?.trim()?.takeIf { it.isNotEmpty() } ?: emptyDash
                    )
                }
                if (options.isEmpty()) {
                    showMessage(getString(R.string.device_no_available_agents))
                    return@onSuccess
                }
                DeviceBottomPopup(requireContext()).show(
                    DeviceBottomPopup.Content.SwitchAgent(
                        options = options,
                        preferredAgentName = item.agentName
                    ),
                    onConfirm = { userConfigIdStr ->
                        val userConfigId = userConfigIdStr.toIntOrNull()
                        if (userConfigId == null) {
                            showMessage(getString(R.string.device_switch_failed_format, "无效的智能体ID"))
                            return@show
                        }
                        val loading = LoadingDialog.create(requireContext(), getString(R.string.device_switch_loading))
                        loading.show()
                        viewLifecycleOwner.lifecycleScope.launch {
                            val patchResult = repository.updateUserConfig(deviceId, userConfigId)
                            loading.dismiss()
                            // Both lists reload after a switch, not only the device tab being
                            // viewed.
                            patchResult.onSuccess {
                                loadDeviceList()
                                loadAgentList()
                            }.onFailure { error ->
                                showMessage(getString(R.string.device_switch_failed_format, error.message ?: ""))
                            }
                        }
                    }
                )
            }.onFailure { error ->
                showMessage(getString(R.string.device_load_agents_failed_format, error.message ?: ""))
            }
        }
    }

    private fun confirmUnbindDevice(item: DeviceBindItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.device_confirm_unbind)
            .setNegativeButton(R.string.organize_cancel, null)
            .setPositiveButton(R.string.device_action_confirm) { _, _ ->
                val deviceId = item.resolvedDeviceId?.trim().orEmpty()
                if (deviceId.isEmpty()) {
                    showMessage(getString(R.string.device_missing_unbind_target))
                    return@setPositiveButton
                }
                val loading = LoadingDialog.create(requireContext(), getString(R.string.device_unbind_loading))
                loading.show()
                viewLifecycleOwner.lifecycleScope.launch {
                    val result = repository.unbindDevice(deviceId)
                    loading.dismiss()
                    // Only the device list reloads after an unbind.
                    result.onSuccess { loadDeviceList() }.onFailure { error ->
                        showMessage(getString(R.string.device_unbind_failed_format, error.message ?: ""))
                    }
                }
            }
            .show()
    }

    /**
     * Every error and notice on this screen goes through this plain dialog with a single OK
     * button.
     */
    private fun showMessage(message: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Launches through loginLauncher so that, on return, the resume path refreshes the screen.
     */
    private fun openLogin() {
        loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
    }
}
