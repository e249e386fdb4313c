/*
 * Shows a bottom-anchored text-entry panel over a dimmed full-screen overlay that it attaches to
 * the host activity's decor view. show() first clears any earlier attachment, then fills the
 * title, button and text, adds the overlay, registers a back-press callback and a global-layout
 * listener that lifts the panel above the soft keyboard, and slides the panel up. The confirm
 * button, a back press or a tap above the panel all end in animateDismiss, which is guarded by
 * isDismissing, drops the keyboard listener and removes the overlay once the slide-down ends.
 * dismiss() tears everything down at once, without animation.
 */
package com.zenvifen.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.zenvifen.app.R

class OrganizeNewFolderPopup(context: Context) : FrameLayout(context) {

    private val panel: ViewGroup
    private val etInput: EditText
    private val btnConfirm: Button
    private val tvTitle: TextView
    /**
     * Set when the slide-down starts and cleared by show() and dismiss(); it stops a second
     * dismiss animation and a second confirm from running.
     */
    private var isDismissing = false
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Resolved once at construction; when it is null, show() sets the texts and listener but never
     * attaches the overlay, and back and keyboard handling are skipped.
     */
    private val activity: AppCompatActivity? = findActivity(context)

    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardAnimator: ValueAnimator? = null

    init {
        setBackgroundColor(Color.parseColor("#66000000"))

        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.popup_organize_folder_input, null, false)
        // Override root background to transparent
        root.findViewById<FrameLayout>(R.id.popup_root).setBackgroundColor(Color.TRANSPARENT)

        panel = root.findViewById(R.id.popup_panel)
        tvTitle = root.findViewById(R.id.tv_popup_title)
        etInput = root.findViewById(R.id.et_popup_input)
        btnConfirm = root.findViewById(R.id.btn_popup_confirm)

        // The inflated root hugs the bottom with wrap-content height, so the dimmed overlay shows
        // in the space above it.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        }
        addView(root, lp)

        clipChildren = false
        clipToPadding = false
        (root as? ViewGroup)?.clipChildren = false
        (root as? ViewGroup)?.clipToPadding = false

        // Tapping the dimmed area above the panel dismisses the popup
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val panelLoc = IntArray(2)
                panel.getLocationOnScreen(panelLoc)
                // Both values are screen coordinates, so only a touch above the panel's on-screen
                // top dismisses; other touches fall through by returning false.
                if (event.rawY < panelLoc[1]) {
                    animateDismiss()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    fun show(title: String, confirmText: String, prefilledText: String? = null, onConfirm: (String) -> Unit) {
        // Clearing first means a repeated show() does not add the overlay to the decor view twice
        // or stack back callbacks.
        dismiss()
        isDismissing = false
        tvTitle.text = title
        btnConfirm.text = confirmText

        if (!prefilledText.isNullOrBlank()) {
            etInput.setText(prefilledText)
            // Puts the cursor after the prefilled text.
            etInput.setSelection(etInput.text.length)
        } else {
            etInput.setText("")
        }

        btnConfirm.setOnClickListener {
            // A tap while the panel already slides down is ignored, so the name is sent once.
            if (isDismissing) return@setOnClickListener
            // Trimming makes whitespace-only input count as empty, so it only shows the toast.
            val name = etInput.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) {
                Toast.makeText(context, R.string.organize_err_name_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The callback runs before the slide-down starts, while the overlay is still attached.
            onConfirm(name)
            animateDismiss()
        }

        // Without an activity decor view the method stops here and nothing appears.
        val decorView = activity?.window?.decorView as? ViewGroup ?: return
        decorView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        registerBackCallback()
        setupKeyboardAvoid()

        // Animate panel sliding up via translationY
        panel.translationY = dp(300f)
        // The panel starts 300dp below its resting place and animates to 0; the keyboard listener
        // may later drive translationY instead.
        ObjectAnimator.ofFloat(panel, "translationY", 0f).apply {
            duration = 250L
            start()
        }
    }

    private fun setupKeyboardAvoid() {
        val decor = activity?.window?.decorView ?: return
        // Captured by the listener, it holds the last target offset so that a layout pass only
        // animates when the keyboard state changes; each setup starts it at 0.
        var lastKeyboardOffset = 0f
        keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            decor.getWindowVisibleDisplayFrame(r)
            // Keyboard height is the part of the decor below the visible frame, e.g. a 2400px
            // decor with visible bottom 1500 gives 900px and a target of -900.
            val kbHeight = decor.height - r.bottom
            // Treat the keyboard as showing when it covers more than 100dp
            val threshold = dp(100f).toInt()
            val targetOffset = if (kbHeight > threshold) -kbHeight.toFloat() else 0f

            // The new animation starts from the previous target, not from the panel's current
            // translationY.
            if (targetOffset != lastKeyboardOffset) {
                keyboardAnimator?.cancel()
                keyboardAnimator = ValueAnimator.ofFloat(lastKeyboardOffset, targetOffset).apply {
                    duration = 200L
                    interpolator = DecelerateInterpolator()
                    addUpdateListener { anim ->
                        panel.translationY = anim.animatedValue as Float
                    }
                    start()
                }
                lastKeyboardOffset = targetOffset
            }
        }
        // Registered on the decor's observer, which outlives this view, so removeKeyboardAvoid
        // must take it off again.
        decor.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener!!)
    }

    private fun removeKeyboardAvoid() {
        keyboardAnimator?.cancel()
        keyboardAnimator = null
        val decor = activity?.window?.decorView
        if (keyboardListener != null && decor != null) {
            decor.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
        }
        keyboardListener = null
    }

    private fun registerBackCallback() {
        // Drops any earlier callback so only one stays registered.
        backCallback?.remove()
        val lifecycleOwner = activity ?: return
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { animateDismiss() }
        }
        // Bound to the activity's lifecycle; being added last, it takes back presses ahead of
        // callbacks added earlier.
        lifecycleOwner.onBackPressedDispatcher.addCallback(lifecycleOwner, callback)
        backCallback = callback
    }

    private fun animateDismiss() {
        if (isDismissing) return
        isDismissing = true
        // The keyboard listener goes first so a keyboard closing during the slide-down cannot
        // start a competing translation.
        removeKeyboardAvoid()

        // Slide panel down via translationY
        ObjectAnimator.ofFloat(panel, "translationY", dp(300f)).apply {
            duration = 200L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The back callback stays until the slide ends, so a back press meanwhile
                    // reaches animateDismiss and returns at once.
                    backCallback?.remove()
                    backCallback = null
                    (parent as? ViewGroup)?.removeView(this@OrganizeNewFolderPopup)
                }
            })
            start()
        }
    }

    /**
     * Each step does nothing when the overlay is not attached, and isDismissing is reset so a
     * later show() or confirm starts clean.
     */
    fun dismiss() {
        removeKeyboardAvoid()
        backCallback?.remove()
        backCallback = null
        (parent as? ViewGroup)?.removeView(this)
        isDismissing = false
    }

    /**
     * Converts dp to pixels for the current display, e.g. 300dp at density 2.0 gives 600px.
     */
    private fun dp(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
    }
}
