/*
 * Shows a dimmed full-screen overlay with a bottom sheet where the user picks one UserJwAppItem
 * and confirms it for reanalysis. Call show() first: it stores the list, preselects index 0 when
 * the list is not empty, labels the field, attaches the overlay to the container and slides the
 * panel up. The field's list dialog and the confirm button both read and write agents and
 * selectedIndex, and the button hands over an item only when selectedIndex falls inside agents.
 * Confirming and a tap above the panel both go through dismiss(), which slides the panel down,
 * detaches the overlay and then runs onDismiss.
 */
package com.zenvifen.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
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
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zenvifen.app.R
import com.zenvifen.app.data.model.UserJwAppItem

/**
 * 重新分析的智能体选择弹窗。
 * 选择器默认显示第一个智能体名称；"重新分析"按钮在下方。点重新分析后回调选中的智能体。
 */
class ReanalyzeAgentPickerPopup(context: Context) : FrameLayout(context) {

    /**
     * The sheet itself: its on-screen top edge separates it from the dim area in the touch
     * listener, and its translationY is what show() and dismiss() animate.
     */
    private val panel: LinearLayout
    /**
     * Shows the name of the selected agent, written by show() and by a pick in the list dialog.
     */
    private val fieldLabel: TextView

    private var agents: List<UserJwAppItem> = emptyList()
    /**
     * Index into agents, or -1 when nothing can be selected; the confirm button checks its range
     * before using it.
     */
    private var selectedIndex = -1
    private var onConfirm: ((UserJwAppItem) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    /**
     * Set by dismiss() so that the close animation and onDismiss run once and later confirm taps
     * are ignored.
     */
    private var isDismissing = false

    init {
        setBackgroundColor(Color.parseColor("#66000000"))
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Taps on the panel's blank areas stop here instead of reaching the views behind.
            isClickable = true
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the top corners are rounded; the sheet sits on the bottom edge.
                cornerRadii = floatArrayOf(
                    dp(20f), dp(20f),
                    dp(20f), dp(20f),
                    0f, 0f, 0f, 0f
                )
            }
        }

        val margin = dp(45f).toInt()

        panel.addView(TextView(context).apply {
            text = "切换智能体"
            setTextColor(Color.parseColor("#07090D"))
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = margin
            topMargin = dp(35f).toInt()
        })

        panel.addView(TextView(context).apply {
            text = "选择其他智能体重新分析原始对话"
            setTextColor(Color.parseColor("#1D1D1D"))
            textSize = 14f
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = margin
            topMargin = dp(10f).toInt()
        })

        val fieldBg = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(10f)
            setStroke(dp(1f).toInt(), Color.parseColor("#DDE4EB"))
        }
        val field = FrameLayout(context).apply {
            background = fieldBg
            isClickable = true
            isFocusable = true
        }
        fieldLabel = TextView(context).apply {
            text = "点击选择智能体"
            textSize = 14f
            setTextColor(Color.parseColor("#07090D"))
            gravity = Gravity.CENTER_VERTICAL
            // The 40dp end padding leaves room for the 16dp arrow placed 15dp from the end (16 +
            // 15 = 31dp), so long names stop before it.
            setPadding(dp(20f).toInt(), 0, dp(40f).toInt(), 0)
        }
        field.addView(fieldLabel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val arrowIcon = ImageView(context).apply {
            setImageResource(R.drawable.xialasanjiao)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        field.addView(arrowIcon, FrameLayout.LayoutParams(dp(16f).toInt(), dp(16f).toInt()).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            marginEnd = dp(15f).toInt()
        })
        panel.addView(field, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(41f).toInt()).apply {
            leftMargin = margin
            rightMargin = margin
            topMargin = dp(12f).toInt()
        })
        // An empty list only shows a toast. Otherwise the names keep the order of agents, so the
        // dialog's `which` indexes agents directly.
        field.setOnClickListener {
            if (agents.isEmpty()) {
                Toast.makeText(context, "暂无可用智能体", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val names = agents.map { it.name }.toTypedArray()
            AlertDialog.Builder(context)
                .setItems(names) { di, which ->
                    selectedIndex = which
                    fieldLabel.text = agents[which].name
                    di.dismiss()
                }
                .show()
        }

        val btnBg = GradientDrawable().apply {
            setColor(Color.parseColor("#1D1D1D"))
            cornerRadius = dp(10f)
        }
        val btnConfirm = Button(context).apply {
            text = "重新分析"
            setTextColor(Color.WHITE)
            textSize =14f
            isAllCaps = false
            stateListAnimator = null
            elevation = 0f
            background = btnBg
        }
        panel.addView(btnConfirm, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50f).toInt()).apply {
            leftMargin = margin
            rightMargin = margin
            topMargin = dp(50f).toInt()
            bottomMargin = dp(65f).toInt()
        })
        btnConfirm.setOnClickListener {
            // A tap during the slide-out is ignored, so the reanalysis starts once.
            if (isDismissing) return@setOnClickListener
            // The range check keeps agents[idx] in bounds; with -1 (an empty list) a toast is
            // shown and the sheet stays open.
            val idx = selectedIndex
            if (idx >= 0 && idx < agents.size) {
                // The callback runs before the slide-out starts, so the caller gets the item first
                // and onDismiss about 200 ms later.
                onConfirm?.invoke(agents[idx])
                dismiss()
            } else {
                Toast.makeText(context, "请先选择智能体", Toast.LENGTH_SHORT).show()
            }
        }

        // Pinned to the bottom at its own height; the rest of the overlay is the dim area that the
        // touch listener watches.
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        })

        // 点击面板上方的遮罩区域时关闭弹窗
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val loc = IntArray(2)
                // getLocationOnScreen and rawY both use screen coordinates. A press whose y is
                // above the panel's top closes the sheet and consumes the event.
                panel.getLocationOnScreen(loc)
                if (event.rawY < loc[1]) {
                    dismiss()
                    return@setOnTouchListener true
                }
            }
            // Presses at or below the panel's top and all other actions are left unhandled.
            false
        }
    }

    fun show(
        container: ViewGroup,
        agentList: List<UserJwAppItem>,
        onConfirm: (UserJwAppItem) -> Unit,
        onDismiss: () -> Unit = {}
    ) {
        agents = agentList
        // Preselecting 0 lets the user confirm the first agent without opening the dialog. For
        // example, [A, B] gives selectedIndex 0 and the label "A".
        selectedIndex = if (agentList.isNotEmpty()) 0 else -1
        this.onConfirm = onConfirm
        this.onDismiss = onDismiss
        fieldLabel.text = agentList.firstOrNull()?.name ?: "点击选择智能体"

        container.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The panel starts 400dp below its resting place and animates translationY back to 0 over
        // 250 ms.
        panel.translationY = dp(400f)
        ObjectAnimator.ofFloat(panel, "translationY", 0f)
            .setDuration(250).start()
    }

    private fun dismiss() {
        // A second call while the slide-out runs returns at once, so removal and onDismiss happen
        // only once.
        if (isDismissing) return
        isDismissing = true
        ObjectAnimator.ofFloat(panel, "translationY", dp(400f))
            .setDuration(200).apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        (parent as? ViewGroup)?.removeView(this@ReanalyzeAgentPickerPopup)
                        onDismiss?.invoke()
                    }
                })
            }.start()
    }

    /**
     * Converts density-independent pixels to pixels. At a density of 2.0, dp(20f) returns 40f, and
     * callers that need sizes truncate with toInt().
     */
    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
