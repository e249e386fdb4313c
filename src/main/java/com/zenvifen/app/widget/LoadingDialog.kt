/*
 * Shows a blocking spinner dialog and tracks at most one such dialog at a time. show() closes any
 * tracked dialog, then builds a new one with create(), shows it and stores it; dismiss() closes
 * the stored one and clears the reference. create() can also be called directly, and the dialog it
 * returns is not tracked.
 */
package com.zenvifen.app.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object LoadingDialog {

    /**
     * Only dialogs opened through show() are stored here.
     */
    private var currentDialog: Dialog? = null

    /** 显示菊花圈弹窗（若已有弹窗在显示则自动关闭旧的） */
    fun show(context: Context, message: String = "") {
        // Closing first keeps a single tracked dialog when show() is called twice in a row.
        dismiss()
        val dialog = create(context, message)
        dialog.show()
        currentDialog = dialog
    }

    /** 关闭当前弹窗 */
    fun dismiss() {
        // Any exception thrown while closing is swallowed, and the reference is cleared either
        // way, so the next show() starts fresh.
        try {
            if (currentDialog?.isShowing == true) currentDialog?.dismiss()
        } catch (_: Exception) { }
        currentDialog = null
    }

    /** 创建菊花圈弹窗（由调用方自行管理其生命周期） */
    fun create(context: Context, message: String = ""): Dialog {
        // A translucent theme with no title lets the root's own scrim and centered card show over
        // the screen.
        val dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        val dpToPx: (Float) -> Int = { dp: Float -> TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
        ).toInt() }

        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.parseColor("#40000000"))
            // A clickable root consumes taps so they do not fall through the scrim.
            isClickable = true
        }

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dpToPx(28f), dpToPx(22f), dpToPx(28f), dpToPx(22f))
            minimumWidth = dpToPx(110f)

            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dpToPx(12f).toFloat()
            }
            elevation = dpToPx(6f).toFloat()
        }

        val spinner = ProgressBar(context).apply {
            isIndeterminate = true
        }
        card.addView(spinner, LinearLayout.LayoutParams(dpToPx(36f), dpToPx(36f)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })

        // With the default empty message, or one holding only whitespace, no text view is added
        // and the card holds just the spinner.
        if (message.isNotBlank()) {
            val msg = TextView(context).apply {
                text = message
                textSize = 13f
                setTextColor(Color.parseColor("#666666"))
                gravity = Gravity.CENTER
            }
            card.addView(msg, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(12f)
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }

        root.addView(card, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        dialog.setContentView(root)
        // Not cancelable, so the back key cannot close it; it closes only through dismiss().
        dialog.setCancelable(false)
        return dialog
    }
}
