/*
 * Shows a dimmed full-screen overlay whose bottom sheet offers three record actions. show() sets
 * the middle button's text and the callback, attaches the overlay to the container and slides the
 * panel up. Each button passes its RecordAction to the callback and then calls dismiss().
 * dismiss() clears the callback, slides the panel down and then detaches the overlay. A press
 * above the panel also dismisses the sheet without reporting any action.
 */
package com.zenvifen.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * 记录操作菜单浮窗。
 * 底部从下方滑出的面板，包含：编辑记录内容、移入/移出文件夹、删除此条记录。
 */
class RecordActionSheetPopup(context: Context) : FrameLayout(context) {

    private val panel: LinearLayout
    private val editButton: Button
    private val moveButton: Button
    private val deleteButton: Button

    /**
     * Set by show() and cleared by dismiss(); while it is null, button taps report nothing.
     */
    private var onSelect: ((RecordAction) -> Unit)? = null

    init {
        setBackgroundColor(Color.parseColor("#66000000"))

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Taps on the panel's blank areas stop here instead of reaching the views behind.
            isClickable = true
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadii = floatArrayOf(
                    dp(20f), dp(20f),
                    dp(20f), dp(20f),
                    0f, 0f, 0f, 0f
                )
            }
        }

        // Only the delete button gets a different text color. All three share the background color
        // defined next.
        editButton = makeActionButton(context, "编辑记录内容", Color.parseColor("#1D1D1D"))
        moveButton = makeActionButton(context, "移入文件夹", Color.parseColor("#1D1D1D"))
        deleteButton = makeActionButton(context, "删除此条记录", Color.parseColor("#D65050"))
        val bgColor = Color.parseColor("#EFEDEC")

        val sideMargin = dp(40f).toInt()
        val btnHeight = dp(50f).toInt()
        val btnTopMargin = dp(35f).toInt()
        val btnBottomMargin = dp(65f).toInt()

        // Position picks the margins: index 0 gets a 35dp top margin and the others 20dp, and only
        // index 2 (delete) gets the 65dp bottom margin.
        listOf(editButton, moveButton, deleteButton).forEachIndexed { i, btn ->
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnHeight).apply {
                leftMargin = sideMargin
                rightMargin = sideMargin
                topMargin = if (i == 0) btnTopMargin else dp(20f).toInt()
                if (i == 2) bottomMargin = btnBottomMargin
            }
            // Each button gets its own drawable filled with the shared color and 10dp corners.
            btn.background = GradientDrawable().apply {
                setColor(bgColor)
                cornerRadius = dp(10f)
            }
            panel.addView(btn, params)
        }

        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        })

        // Every action reports its choice first and then closes the sheet. Closing drops the
        // callback, so a tap during the slide-out reports nothing more.
        editButton.setOnClickListener { onSelect?.invoke(RecordAction.EDIT); dismiss() }
        moveButton.setOnClickListener { onSelect?.invoke(RecordAction.MOVE_TO_FOLDER); dismiss() }
        deleteButton.setOnClickListener { onSelect?.invoke(RecordAction.DELETE); dismiss() }

        // 点击面板上方的遮罩区域时关闭浮窗
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val loc = IntArray(2)
                panel.getLocationOnScreen(loc)
                // The panel's screen top is compared with rawY; a press above it closes the sheet
                // and consumes the event, and any other event falls through.
                if (event.rawY < loc[1]) {
                    dismiss()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /**
     * moveTitle replaces the middle button's built-in text on every show, so one sheet can label
     * the move either way.
     */
    fun show(container: ViewGroup, moveTitle: String, callback: (RecordAction) -> Unit) {
        moveButton.text = moveTitle
        onSelect = callback
        container.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The panel is 35+50+20+50+20+50+65 = 290dp tall, so a 300dp offset starts it fully below
        // the container's bottom edge before it slides to 0 over 250 ms.
        panel.translationY = dp(300f)
        ObjectAnimator.ofFloat(panel, "translationY", 0f)
            .setDuration(250).start()
    }

    private fun dismiss() {
        // The callback is cleared before the animation starts, so taps during the 200 ms slide-out
        // report no further action.
        onSelect = null
        ObjectAnimator.ofFloat(panel, "translationY", dp(300f))
            .setDuration(200).apply {
                // When the slide-out ends, the overlay removes itself from its parent, if it still
                // has one.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        (parent as? ViewGroup)?.removeView(this@RecordActionSheetPopup)
                    }
                })
            }.start()
    }

    /**
     * Converts density-independent pixels to pixels. At a density of 3.0, dp(10f) returns 30f.
     */
    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    /**
     * Builds a flat button with no state animator and no elevation. Its background is assigned
     * later in the layout loop.
     */
    private fun makeActionButton(ctx: Context, text: String, textColor: Int) = Button(ctx).apply {
        this.text = text
        setTextColor(textColor)
        textSize = 14f
        isAllCaps = false
        stateListAnimator = null
        elevation = 0f
    }
}
