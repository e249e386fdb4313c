/*
 * Shows one market agent's name, subtitle and usage text taken from Intent extras and lets the
 * user add that agent once. createIntent writes five extras under keys that readArgs reads back,
 * so the two must change together. The isAdded flag starts from the extras and turns true only
 * after addByAigcApp succeeds; applyAddButtonAppearance is called after each change so the
 * button's text, colors and enabled state follow it. Adding needs a session token; without one the
 * login screen opens and the tap is dropped, so the user must tap again on return.
 */
package com.zenvifen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.zenvifen.app.base.BaseActivity
import com.zenvifen.app.data.model.MarketAgentDetailArgs
import com.zenvifen.app.data.session.UserSessionManager
import com.zenvifen.app.repository.MarketRepository
import kotlinx.coroutines.launch

/**
 * 智能体详情（应用广场用途说明）。未添加时可通过 [MarketRepository.addByAigcApp] 添加。
 */
class MarketAgentDetailActivity : BaseActivity() {

    private val repository = MarketRepository()
    private lateinit var args: MarketAgentDetailArgs
    /**
     * Holds the button state; onAddTapped reads it to ignore taps once the agent is added.
     */
    private var isAdded = false

    private lateinit var btnBack: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvUsage: TextView
    private lateinit var btnAdd: TextView

    // 未登录时打开登录页，返回结果不做处理
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_agent_detail)

        // A missing id closes the screen, and the early return keeps code below from touching the
        // lateinit args, which would throw while unset.
        val parsed = readArgs()
        if (parsed == null) {
            finish()
            return
        }
        args = parsed
        isAdded = args.isAdded

        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
        window.statusBarColor = getColor(R.color.app_page_bg)

        val root = findViewById<View>(R.id.scroll_detail)
        // Bottom padding becomes the larger of the navigation bar and tappable-element insets
        // (e.g. 48 and 0 give 48 px) so the scroll content ends above system bars; the other sides
        // keep their layout padding and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val tap = insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
            val bottomFallback = maxOf(systemBottom, tap)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomFallback)
            insets
        }

        btnBack = findViewById(R.id.btn_back)
        tvName = findViewById(R.id.tv_detail_name)
        tvSubtitle = findViewById(R.id.tv_detail_subtitle)
        tvUsage = findViewById(R.id.tv_detail_usage_body)
        btnAdd = findViewById(R.id.btn_detail_add)

        tvName.text = args.name
        tvSubtitle.text = args.subtitle
        // Whitespace-only or empty statements fall back to the placeholder string.
        val statementTrim = args.statement.trim()
        tvUsage.text = statementTrim.ifEmpty {
            getString(R.string.market_detail_usage_empty)
        }

        btnBack.setOnClickListener { finish() }
        btnAdd.setOnClickListener { onAddTapped() }
        // Runs after the views are bound so the button first shows the added state passed in the
        // extras.
        applyAddButtonAppearance()
    }

    private fun readArgs(): MarketAgentDetailArgs? {
        // Only the id is required; the other text fields default to empty strings and the added
        // flag to false.
        val id = intent.getStringExtra(EXTRA_ID) ?: return null
        return MarketAgentDetailArgs(
            id = id,
            name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
            subtitle = intent.getStringExtra(EXTRA_SUBTITLE).orEmpty(),
            statement = intent.getStringExtra(EXTRA_STATEMENT).orEmpty(),
            isAdded = intent.getBooleanExtra(EXTRA_ADDED, false),
        )
    }

    private fun applyAddButtonAppearance() {
        if (isAdded) {
            btnAdd.text = getString(R.string.market_detail_added_action)
            btnAdd.setTextColor(getColor(R.color.market_button_added_text))
            btnAdd.setBackgroundResource(R.drawable.bg_market_add_button_added)
            // Disabled so an added agent cannot be submitted again from this screen.
            btnAdd.isEnabled = false
        } else {
            btnAdd.text = getString(R.string.market_detail_add_action)
            btnAdd.setTextColor(getColor(R.color.white))
            btnAdd.setBackgroundResource(R.drawable.bg_market_add_button)
            btnAdd.isEnabled = true
        }
    }

    private fun onAddTapped() {
        if (isAdded) return
        if (!UserSessionManager.hasToken) {
            loginLauncher.launch(Intent(this, LoginActivity::class.java))
            return
        }
        // A blank id after trimming makes the tap do nothing, with no message.
        val agentId = args.id.trim()
        if (agentId.isEmpty()) return

        // Disabled while the request runs to block duplicate adds; the failure branch re-enables
        // it and the success branch switches it to the added state.
        btnAdd.isEnabled = false
        // lifecycleScope cancels the coroutine when the activity is destroyed, so the result
        // handling below runs only while the screen exists.
        lifecycleScope.launch {
            val result = repository.addByAigcApp(agentId)
            if (result.isSuccess) {
                isAdded = true
                applyAddButtonAppearance()
            } else {
                btnAdd.isEnabled = true
                // Shows the exception's own message when present, otherwise a generic failure
                // string.
                val msg = result.exceptionOrNull()?.message
                    ?: getString(R.string.market_detail_add_failed)
                AlertDialog.Builder(this@MarketAgentDetailActivity)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    companion object {
        private const val EXTRA_ID = "market_detail_id"
        private const val EXTRA_NAME = "market_detail_name"
        private const val EXTRA_SUBTITLE = "market_detail_subtitle"
        private const val EXTRA_STATEMENT = "market_detail_statement"
        private const val EXTRA_ADDED = "market_detail_added"

        fun createIntent(context: Context, args: MarketAgentDetailArgs): Intent {
            return Intent(context, MarketAgentDetailActivity::class.java).apply {
                putExtra(EXTRA_ID, args.id)
                putExtra(EXTRA_NAME, args.name)
                putExtra(EXTRA_SUBTITLE, args.subtitle)
                putExtra(EXTRA_STATEMENT, args.statement)
                putExtra(EXTRA_ADDED, args.isAdded)
            }
        }
    }
}
