/*
 * Builds an export-format picker in code: a full-screen dimmed overlay with a white sheet pinned
 * to its bottom, holding a title, a format field and a confirm button. show() attaches the overlay
 * to a caller's container, resets the choice to WORD and slides the sheet up. Picking from the
 * field's item dialog updates selectedFormat and the label. Confirming reports the current choice,
 * then dismiss() slides the sheet down, detaches the overlay and runs onDismiss. isDismissing,
 * once set, blocks further confirms and repeat dismissals.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenvifen.app.R

/**
 * 导出格式选择弹窗：底部白色圆角面板 + 格式下拉框 + 确认导出按钮。
 * 点击面板上方的遮罩区域会关闭弹窗。
 */
class ExportFormatPopup(context: Context) : FrameLayout(context) {

    /**
     * Null until show() stores the caller's callbacks.
     */
    private var onConfirm: ((ExportFormat) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private val panel: LinearLayout
    /**
     * Read by the confirm button, written by show() and by the item dialog.
     */
    private var selectedFormat: ExportFormat = ExportFormat.WORD
    private val fieldLabel = TextView(context)
    /**
     * Set by the first dismiss() call so the confirm button and later dismiss() calls do nothing.
     */
    private var isDismissing = false

    init {
        // Semi-transparent black scrim over the whole overlay; the area above the sheet is this
        // scrim.
        setBackgroundColor(Color.parseColor("#66000000"))

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Taps on the panel's blank areas stop here instead of reaching the views behind.
            isClickable = true
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(dp(20f), dp(20f), dp(20f), dp(20f), 0f, 0f, 0f, 0f)
            }
        }

        // Shared horizontal inset that lines up the title, subtitle, field and button.
        val sidePadding = dp(45f).toInt()

        val title = TextView(context).apply {
            text = "导出此文档"
            setTextColor(Color.parseColor("#07090D"))
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        panel.addView(title, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = sidePadding
            topMargin = dp(35f).toInt()
        })

        val subtitle = TextView(context).apply {
            text = "选择需要导出的格式（支持.doc与.MD）"
            setTextColor(Color.parseColor("#1D1D1D"))
            textSize = 14f
        }
        panel.addView(subtitle, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = sidePadding
            topMargin = dp(10f).toInt()
        })

        // 格式下拉框（白底描边圆角）
        val fieldBg = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(10f)
            setStroke(dp(1f).toInt(), Color.parseColor("#DDE4EB"))
        }
        val fieldLayout = FrameLayout(context).apply {
            background = fieldBg
            isClickable = true
            isFocusable = true
        }

        // Kept as a field so show() and the item dialog can rewrite the text later.
        fieldLabel.apply {
            text = selectedFormat.displayName
            textSize = 14f
            setTextColor(Color.parseColor("#07090D"))
            gravity = Gravity.CENTER_VERTICAL
            // The 40 dp end padding keeps text clear of the arrow, which takes 16 dp plus a 15 dp
            // end margin, 31 dp in all.
            setPadding(dp(20f).toInt(), 0, dp(40f).toInt(), 0)
        }
        fieldLayout.addView(fieldLabel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 下拉箭头
        val arrow = ImageView(context).apply {
            setImageResource(R.drawable.xialasanjiao)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val arrowLp = FrameLayout.LayoutParams(
            dp(16f).toInt(), dp(16f).toInt()
        ).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            marginEnd = dp(15f).toInt()
        }
        fieldLayout.addView(arrow, arrowLp)

        // Names come from ExportFormat.entries in declaration order, so the tapped index "which"
        // maps back to the matching entry.
        fieldLayout.setOnClickListener {
            val formats = ExportFormat.entries
            val names = formats.map { it.displayName }.toTypedArray()
            AlertDialog.Builder(context)
                .setItems(names) { dialog, which ->
                    selectedFormat = formats[which]
                    fieldLabel.text = selectedFormat.displayName
                    dialog.dismiss()
                }
                .show()
        }

        panel.addView(fieldLayout, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(41f).toInt()
        ).apply {
            leftMargin = sidePadding
            rightMargin = sidePadding
            topMargin = dp(12f).toInt()
        })

        // 确认导出按钮
        val btnBg = GradientDrawable().apply {
            setColor(Color.parseColor("#1D1D1D"))
            cornerRadius = dp(10f)
        }
        val confirmBtn = Button(context).apply {
            text = "确认导出"
            setTextColor(Color.WHITE)
            textSize = 14f
            isAllCaps = false
            // Clearing the state list animator and elevation removes the default raised-button
            // shadow so only the flat rounded background shows.
            stateListAnimator = null
            elevation = 0f
            background = btnBg
        }
        panel.addView(confirmBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(50f).toInt()
        ).apply {
            leftMargin = sidePadding
            rightMargin = sidePadding
            topMargin = dp(50f).toInt()
            bottomMargin = dp(65f).toInt()
        })

        // onConfirm gets the current selection before the slide-out starts. Confirming then also
        // triggers onDismiss through dismiss(). A tap during the slide-out does nothing.
        confirmBtn.setOnClickListener { if (!isDismissing) { onConfirm?.invoke(selectedFormat); dismiss() } }

        // The sheet wraps its content and sits at the bottom, so the overlay above it stays
        // visible as scrim.
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        })

        // rawY and getLocationOnScreen are both screen coordinates; with the sheet top at 1200 px,
        // a press at 800 px dismisses and is consumed, while one at 1300 px returns false.
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val loc = IntArray(2)
                panel.getLocationOnScreen(loc)
                if (event.rawY < loc[1]) { dismiss(); true } else false
            } else false
        }
    }

    /**
     * onDismiss defaults to a no-op, so callers may pass only onConfirm.
     */
    fun show(container: ViewGroup, onConfirm: (ExportFormat) -> Unit, onDismiss: () -> Unit = {}) {
        this.onConfirm = onConfirm
        this.onDismiss = onDismiss
        // Resetting here stops a previous choice from carrying into this showing.
        selectedFormat = ExportFormat.WORD
        fieldLabel.text = selectedFormat.displayName
        container.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The sheet starts 400 dp below its resting place and animates back to zero offset over
        // 250 ms.
        panel.translationY = dp(400f)
        ObjectAnimator.ofFloat(panel, "translationY", 0f).apply { duration = 250; start() }
    }

    /**
     * The view is removed and onDismiss runs only after the 200 ms slide-out ends. Callers see
     * onDismiss roughly 200 ms after the tap. Only the first call animates and reports.
     */
    private fun dismiss() {
        if (isDismissing) return
        isDismissing = true
        ObjectAnimator.ofFloat(panel, "translationY", dp(400f)).apply {
            duration = 200
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    (parent as? ViewGroup)?.removeView(this@ExportFormatPopup)
                    onDismiss?.invoke()
                }
            })
            start()
        }
    }

    /**
     * Converts dp to pixels with the display density; at density 3.0, dp(20f) returns 60f.
     */
    private fun dp(value: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
