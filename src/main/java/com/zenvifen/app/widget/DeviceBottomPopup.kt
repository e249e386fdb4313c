/*
 * Shows a full-screen overlay with a bottom panel that slides up over the activity's decor view
 * and is rebound for four kinds of content: a numeric code entry, an agent picker, and two
 * information confirmations. show first tears down any earlier showing through dismiss, binds the
 * views and the confirm button, attaches itself, registers a back handler and a keyboard listener,
 * then slides the panel in. Taps above the panel, back presses and successful confirms go through
 * animateDismiss, which slides the panel out and then calls safeDismiss to unregister everything,
 * detach, and run the caller's dismiss callback. dismiss tears down at once without running that
 * callback.
 */
package com.zenvifen.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zenvifen.app.R

/**
 * Bottom popup attached to the activity's decor view; [show] fills it for the given [Content].
 */
class DeviceBottomPopup(context: Context) : FrameLayout(context) {

    /**
     * userConfigId is what a confirmed SwitchAgent hands to onConfirm, as a decimal string.
     */
    data class AgentOption(
        val userConfigId: Int,
        val name: String
    )

    /**
     * Each variant decides which views are visible and what onConfirm receives: the typed code,
     * the chosen option's id, or an empty string.
     */
    sealed class Content {
        object BindDevice : Content()

        /**
         * preferredAgentName is compared, trimmed, against trimmed option names to pick the first
         * selection; a blank or unmatched name selects index 0.
         */
        data class SwitchAgent(
            val options: List<AgentOption>,
            val preferredAgentName: String?
        ) : Content()

        object IntelligentAnalysisInfo : Content()

        object IntelligentAnalysisConfirmEnable : Content()
    }

    private val panel: LinearLayout
    private val ivTitleIcon: ImageView
    private val tvTitle: TextView
    private val tvSubtitle: TextView
    private val etInput: EditText
    private val layoutSelect: LinearLayout
    private val tvSelectValue: TextView
    private val tvInfoBody: TextView
    private val btnConfirm: Button
    /**
     * Null when no AppCompatActivity wraps the context; show then returns without attaching, and
     * the back and keyboard handling are skipped.
     */
    private val activity = findActivity(context)

    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardAnimator: ValueAnimator? = null
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Keeps repeated taps or back presses during the exit slide from starting a second exit
     * animation; show and dismiss reset it.
     */
    private var isDismissing = false
    /**
     * Run only by safeDismiss; dismiss clears it without running it.
     */
    private var onDismissAction: (() -> Unit)? = null
    /**
     * Held so dismiss can stop an exit slide that is still running.
     */
    private var exitAnimator: Animator? = null

    init {
        // The scrim covers the whole screen because the popup is added with MATCH_PARENT in both
        // directions.
        setBackgroundColor(Color.parseColor("#66000000"))
        // Inflated with no parent; its layout params come from the addView call below.
        val view = LayoutInflater.from(context).inflate(R.layout.popup_device_bottom_input, null, false)
        view.findViewById<FrameLayout>(R.id.popup_root).setBackgroundColor(Color.TRANSPARENT)

        panel = view.findViewById(R.id.popup_panel)
        ivTitleIcon = view.findViewById(R.id.iv_popup_title_icon)
        tvTitle = view.findViewById(R.id.tv_popup_title)
        tvSubtitle = view.findViewById(R.id.tv_popup_subtitle)
        etInput = view.findViewById(R.id.et_popup_input)
        layoutSelect = view.findViewById(R.id.layout_popup_select)
        tvSelectValue = view.findViewById(R.id.tv_popup_select_value)
        tvInfoBody = view.findViewById(R.id.tv_popup_info_body)
        btnConfirm = view.findViewById(R.id.btn_popup_confirm)

        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.BOTTOM
        addView(view, lp)

        // Let children draw outside their bounds.
        setClipChildren(false)
        setClipToPadding(false)
        (view as? ViewGroup)?.apply {
            setClipChildren(false)
            setClipToPadding(false)
        }

        // A touch above the panel dismisses the popup.
        setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
            // rawY is in screen coordinates, so the panel's top is read on screen too, with its
            // current translation included.
            val panelLoc = IntArray(2)
            panel.getLocationOnScreen(panelLoc)
            if (event.rawY < panelLoc[1]) {
                animateDismiss()
                true
            } else {
                // Touches on or below the panel's top are not consumed here.
                false
            }
        }
    }

    fun show(content: Content, onConfirm: (String) -> Unit, onDismiss: (() -> Unit)? = null) {
        // Clears any earlier showing, its listeners and its dismiss callback, without invoking
        // that callback.
        dismiss()
        isDismissing = false
        onDismissAction = onDismiss
        // Captured by both the picker dialog and the confirm handler, so a choice made in the
        // dialog is what confirm reads.
        var selectedIndex = 0

        when (content) {
            is Content.BindDevice -> {
                tvTitle.setText(R.string.device_bind_popup_title)
                tvSubtitle.setText(R.string.device_bind_popup_subtitle)
                tvSubtitle.visibility = View.VISIBLE
                etInput.visibility = View.VISIBLE
                // The same instance can be shown again, so earlier input is cleared.
                etInput.setText("")
                etInput.hint = context.getString(R.string.device_bind_popup_hint)
                etInput.inputType = InputType.TYPE_CLASS_NUMBER
                layoutSelect.visibility = View.GONE
                // Drops a picker listener left by an earlier SwitchAgent showing.
                layoutSelect.setOnClickListener(null)
                tvInfoBody.visibility = View.GONE
                ivTitleIcon.visibility = View.GONE
                btnConfirm.setText(R.string.device_bind_popup_confirm)
            }
            is Content.SwitchAgent -> {
                // For example, option names "A" and "B" with preferred name " B " give index 1.
                selectedIndex = resolveInitialSelectIndex(content.options, content.preferredAgentName)
                tvTitle.setText(R.string.device_switch_popup_title)
                tvSubtitle.setText(R.string.device_switch_popup_subtitle)
                tvSubtitle.visibility = View.VISIBLE
                etInput.visibility = View.GONE
                layoutSelect.visibility = View.VISIBLE
                tvInfoBody.visibility = View.GONE
                ivTitleIcon.visibility = View.GONE
                btnConfirm.setText(R.string.device_switch_popup_confirm)
                // With no options, getOrNull returns null and the hint text is shown instead.
                tvSelectValue.text = content.options.getOrNull(selectedIndex)?.name
                    ?: context.getString(R.string.device_switch_popup_hint)
                // An empty list shows a toast instead of opening an empty dialog.
                layoutSelect.setOnClickListener {
                    if (content.options.isEmpty()) {
                        Toast.makeText(context, R.string.device_no_available_agents, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    AlertDialog.Builder(context)
                        .setItems(content.options.map { it.name }.toTypedArray()) { dialog, which ->
                            selectedIndex = which
                            // which indexes the same list that was passed to setItems.
                            tvSelectValue.text = content.options[which].name
                            dialog.dismiss()
                        }
                        .show()
                }
            }
            is Content.IntelligentAnalysisInfo -> {
                bindInfoMode(R.string.device_analysis_popup_confirm_info)
            }
            is Content.IntelligentAnalysisConfirmEnable -> {
                bindInfoMode(R.string.device_analysis_popup_confirm_enable)
            }
        }

        btnConfirm.setOnClickListener {
            when (content) {
                is Content.BindDevice -> {
                    // Trimmed first, so input made only of spaces counts as empty.
                    val v = etInput.text?.toString()?.trim() ?: ""
                    if (v.isEmpty()) {
                        Toast.makeText(context, R.string.device_bind_code_empty, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    onConfirm(v)
                    animateDismiss()
                }
                is Content.SwitchAgent -> {
                    // Null only when the list is empty, since the initial index is 0 or a found
                    // match and the dialog gives only valid indexes.
                    val selected = content.options.getOrNull(selectedIndex)
                    if (selected == null) {
                        Toast.makeText(context, R.string.device_no_available_agents, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    onConfirm(selected.userConfigId.toString())
                    animateDismiss()
                }
                is Content.IntelligentAnalysisInfo,
                is Content.IntelligentAnalysisConfirmEnable -> {
                    // The information variants carry no value, so an empty string is passed.
                    onConfirm("")
                    animateDismiss()
                }
            }
        }

        // Without an activity or decor view the views stay bound but nothing is attached or shown.
        val decor = activity?.window?.decorView as? ViewGroup ?: return
        decor.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        registerBackCallback()
        setupKeyboardAvoid()

        // Starts 300dp below its resting place and slides to 0 over 250ms.
        panel.translationY = dp(300f)
        ObjectAnimator.ofFloat(panel, "translationY", 0f)
            .setDuration(250)
            .start()
    }

    private fun bindInfoMode(confirmTextRes: Int) {
        tvTitle.setText(R.string.device_analysis_popup_title)
        ivTitleIcon.visibility = View.VISIBLE
        ivTitleIcon.setImageResource(R.drawable.starstar)
        tvSubtitle.visibility = View.GONE
        etInput.visibility = View.GONE
        layoutSelect.visibility = View.GONE
        layoutSelect.setOnClickListener(null)
        tvInfoBody.visibility = View.VISIBLE
        tvInfoBody.text = buildBoldBody()
        btnConfirm.setText(confirmTextRes)
    }

    /**
     * Bolds the first occurrence of the bold string inside the full body; for example full "abc
     * XYZ def" and bold "XYZ" give a span from 4 to 7. If it is absent, the plain text is
     * returned.
     */
    private fun buildBoldBody(): CharSequence {
        val full = context.getString(R.string.device_analysis_body)
        val bold = context.getString(R.string.device_analysis_body_bold)
        val start = full.indexOf(bold)
        if (start < 0) return full
        val span = SpannableString(full)
        span.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            start + bold.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }

    private fun resolveInitialSelectIndex(options: List<AgentOption>, preferredName: String?): Int {
        val preferred = preferredName?.trim().orEmpty()
        if (preferred.isEmpty()) return 0
        return options.indexOfFirst { it.name.trim() == preferred }.takeIf { it >= 0 } ?: 0
    }

    /**
     * Each global layout pass reads how far the visible frame falls short of the decor height and
     * animates the panel up by that much, or back to 0.
     */
    private fun setupKeyboardAvoid() {
        val decor = activity?.window?.decorView ?: return
        var lastOffset = 0f
        // Lifts the panel above the soft keyboard when it is shown.
        keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            decor.getWindowVisibleDisplayFrame(r)
            val screenHeight = decor.height
            val keyboardHeight = screenHeight - r.bottom
            // Gaps of 100dp or less count as no keyboard; for example, a 900px gap at density 3
            // exceeds 300px and gives offset -900.
            val targetOffset = if (keyboardHeight > dp(100f).toInt()) -keyboardHeight.toFloat() else 0f
            // Layout passes that leave the target unchanged start no new animation.
            if (targetOffset == lastOffset) return@OnGlobalLayoutListener

            // A running lift is cancelled; the new one starts from the previous target value.
            keyboardAnimator?.cancel()
            keyboardAnimator = ValueAnimator.ofFloat(lastOffset, targetOffset).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                addUpdateListener { animator ->
                    panel.translationY = animator.animatedValue as Float
                }
                start()
            }
            // Recorded at once, so the next pass compares against this target even while the
            // animation is still running.
            lastOffset = targetOffset
        }
        // The listener captures this popup, so it has to be removed in removeKeyboardAvoid when
        // the popup goes away.
        decor.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    private fun removeKeyboardAvoid() {
        keyboardAnimator?.cancel()
        keyboardAnimator = null
        val decor = activity?.window?.decorView
        // Removal needs the same listener instance that was added.
        if (keyboardListener != null && decor != null) {
            decor.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
        }
        keyboardListener = null
    }

    private fun registerBackCallback() {
        // Only one callback stays registered across repeated shows.
        backCallback?.remove()
        val act = activity ?: return
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                animateDismiss()
            }
        }
        // Registered with the activity as lifecycle owner; while enabled, it takes back presses
        // instead of the activity.
        act.onBackPressedDispatcher.addCallback(act, callback)
        backCallback = callback
    }

    private fun animateDismiss() {
        if (isDismissing) return
        isDismissing = true
        // Slides the panel 300dp down over 200ms before detaching.
        val animator = ObjectAnimator.ofFloat(panel, "translationY", dp(300f)).setDuration(200)
        animator.addListener(object : AnimatorListenerAdapter() {
            // Also reached when the animator is cancelled, which is why dismiss removes its
            // listeners before cancelling.
            override fun onAnimationEnd(animation: Animator) {
                safeDismiss()
            }
        })
        exitAnimator = animator
        animator.start()
    }

    private fun safeDismiss() {
        // Listeners and the back callback are released before the view is detached, and the
        // caller's callback runs last.
        removeKeyboardAvoid()
        backCallback?.remove()
        backCallback = null
        (parent as? ViewGroup)?.removeView(this)
        onDismissAction?.invoke()
        onDismissAction = null
    }

    fun dismiss() {
        // A running exit slide is dropped with its end handler, which would otherwise detach a
        // later showing and fire its callback.
        exitAnimator?.removeAllListeners()
        exitAnimator?.cancel()
        exitAnimator = null
        removeKeyboardAvoid()
        backCallback?.remove()
        backCallback = null
        (parent as? ViewGroup)?.removeView(this)
        onDismissAction = null
        // Cleared so the next animateDismiss is not blocked.
        isDismissing = false
    }

    /**
     * Scales by the display density; for example 300 at density 2 gives 600px.
     */
    private fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }
}

/**
 * Follows the baseContext chain through wrappers and returns the first AppCompatActivity, or null
 * when the chain ends without one.
 */
internal fun findActivity(context: Context): AppCompatActivity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is AppCompatActivity) return c
        c = c.baseContext
    }
    return null
}
