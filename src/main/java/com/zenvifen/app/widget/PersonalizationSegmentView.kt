/*
 * Draws a two-state on/off switch: a track with a pill sliding under two centered labels, the left
 * one meaning on. A tap on either half asks shouldAllowChangeTo, then applyOn recolors the labels
 * and moves the pill, calling onChanged at once or when the animation ends. Child sizes are set in
 * code from the view size in onMeasure, onSizeChanged and applyOn, and the pill's translationX is
 * 0 when on and one pill width when off.
 */
package com.zenvifen.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.zenvifen.app.R

class PersonalizationSegmentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val pill = View(context).apply {
        setBackgroundResource(R.drawable.bg_personalization_segment_inner)
    }
    private val leftLabel: TextView
    private val rightLabel: TextView

    private var isOn = true
    private var pillWidthPx = 0
    private var animator: ValueAnimator? = null

    /**
     * Receives the state only when applyOn is called with notify; taps always pass notify.
     */
    var onChanged: ((Boolean) -> Unit)? = null
    /**
     * Veto hook; when null every change is allowed.
     */
    var shouldAllowChangeTo: ((Boolean) -> Boolean)? = null

    private val labelTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    init {
        leftLabel = TextView(context).apply {
            text = context.getString(R.string.segment_on)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            typeface = labelTypeface
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        rightLabel = TextView(context).apply {
            text = context.getString(R.string.segment_off)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            typeface = labelTypeface
            gravity = Gravity.CENTER
            includeFontPadding = false
        }

        isOn = true
        setBackgroundResource(R.drawable.bg_personalization_segment_outer)
        clipChildren = true
        clipToPadding = true

        addView(pill)
        addView(leftLabel)
        addView(rightLabel)
    }

    fun isOn(): Boolean = isOn

    fun applyOn(value: Boolean, animated: Boolean = false, notify: Boolean = false) {
        // Compared before assignment so only a real change animates.
        val changed = value != isOn
        isOn = value
        updateLabelColors()

        // Before layout the state and colors update but the pill stays put; onSizeChanged places
        // it later from isOn, and notify fires at once.
        if (width <= 0 || height <= 0) {
            if (notify) onChanged?.invoke(isOn)
            return
        }

        layoutChildrenForSize(width, height)
        // E.g. width 200px at density 2: pad 6, pill (200-12)/2 = 94, so the off target is 94px
        // and the pill's left edge lands at 100.
        val targetTx = if (isOn) 0f else pillWidthPx.toFloat()

        if (animated && changed) {
            animator?.cancel()
            // Starting from the current translationX lets a reversal mid-animation continue from
            // where the pill is.
            animator = ValueAnimator.ofFloat(pill.translationX, targetTx).apply {
                duration = 200L
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { pill.translationX = it.animatedValue as Float }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Reads isOn() when the animation ends; Android also calls onAnimationEnd
                        // after cancel, so an interrupted animation still notifies.
                        if (notify) onChanged?.invoke(isOn())
                    }
                })
                start()
            }
        } else {
            animator?.cancel()
            pill.translationX = targetTx
            if (notify) onChanged?.invoke(isOn)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Claiming ACTION_DOWN is needed to receive the later ACTION_UP.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // The left half means on; x exactly at the midpoint, or past the right edge, means
                // off.
                val wantOn = event.x < (width / 2f)
                if (wantOn != isOn) {
                    val allowed = shouldAllowChangeTo?.invoke(wantOn) ?: true
                    if (allowed) {
                        applyOn(wantOn, animated = true, notify = true)
                    }
                }
                // The tap is consumed even when unchanged or vetoed.
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val requestedW = MeasureSpec.getSize(widthMeasureSpec)
        val requestedH = MeasureSpec.getSize(heightMeasureSpec)
        // A zero size, as with an unspecified spec, skips child sizing and measures normally.
        if (requestedW <= 0 || requestedH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Child params are set before super measures the children, so they are measured at the new
        // sizes.
        layoutChildrenForSize(requestedW, requestedH)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        layoutChildrenForSize(w, h)
        animator?.cancel()
        // A resize cancels any animation and snaps the pill without calling onChanged.
        pill.translationX = if (isOn) 0f else pillWidthPx.toFloat()
    }

    private fun updateLabelColors() {
        val grey = Color.rgb(97, 97, 99)
        leftLabel.setTextColor(if (isOn) Color.WHITE else grey)
        rightLabel.setTextColor(if (!isOn) Color.WHITE else grey)
    }

    private fun layoutChildrenForSize(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        val pad = dp(3)
        // Integer division drops an odd pixel, e.g. (201-12)/2 = 94.
        pillWidthPx = (w - pad * 2) / 2
        pill.layoutParams = LayoutParams(pillWidthPx, h - pad * 2).apply {
            gravity = Gravity.START or Gravity.TOP
            marginStart = pad
            topMargin = pad
        }
        // Each label spans half the full width, while the pill is inset by pad on every side.
        leftLabel.layoutParams = LayoutParams(w / 2, h).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        rightLabel.layoutParams = LayoutParams(w / 2, h).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
    }

    private fun dp(value: Int): Int {
        // Truncates, e.g. 3dp at density 2.625 gives 7.875 and then 7px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
