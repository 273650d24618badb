/*
 * A FrameLayout that handles every touch itself: one finger drags it and two fingers scale it.
 * Each gesture shares the dragging and pinching flags, plus start values captured when the gesture
 * begins. ACTION_DOWN first reports selection through onSelected, then starts a drag unless the
 * view is locked. A second pointer switches to a pinch, which fixes its axis once the span has
 * moved far enough. Lifting any pointer ends both gestures, so the remaining finger cannot drag
 * until a new ACTION_DOWN.
 */
package com.sydatix.com.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

class TransformableItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private var dragging = false
    private var pinching = false
    private var lastDragX = 0f
    private var lastDragY = 0f
    /**
     * beginPinch fills these start values, so each update scales from the gesture's start rather
     * than compounding frame by frame.
     */
    private var startScaleX = 1f
    private var startScaleY = 1f
    private var startPinchSpanX = 0f
    private var startPinchSpanY = 0f
    private var pinchAxis = PinchAxis.UNDECIDED
    /**
     * This flag is read on DOWN, POINTER_DOWN and MOVE, so setting it mid-gesture stops movement
     * at the next MOVE.
     */
    var isTransformLocked = false
    var onSelected: ((TransformableItemView) -> Unit)? = null
    var elementBackgroundColor = Color.TRANSPARENT
        private set

    init {
        // ✅ 必须设为 true
        isClickable = true
        elevation = 2f * resources.displayMetrics.density
    }

    /** 设置组件底色。 */
    fun applyElementBackgroundColor(color: Int) {
        elementBackgroundColor = color
        setBackgroundColor(color)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 点击即选中；编辑锁只禁止改变组件本身。
                onSelected?.invoke(this)
                if (isTransformLocked) return true
                // 🔒 ACTION_DOWN：请求父布局不要拦截事件
                parent?.requestDisallowInterceptTouchEvent(true)
                // Raw screen coordinates are used because local coordinates shift as the
                // translation moves the view.
                lastDragX = event.rawX
                lastDragY = event.rawY
                dragging = true
                pinching = false
                return true
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount >= 2) {
                    if (isTransformLocked) return true
                    beginPinch(event)
                }
                return true
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Because dragging stays false here, the finger still down is ignored rather than
                // jumping from stale lastDrag values.
                pinching = false
                dragging = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isTransformLocked) return true
                if (event.pointerCount >= 2) {
                    // This starts a pinch when POINTER_DOWN did not, for example when the lock was
                    // cleared while two fingers were already down.
                    if (!pinching) beginPinch(event) else updatePinch(event)
                    return true
                }
                if (dragging && !pinching) {
                    translationX += event.rawX - lastDragX
                    translationY += event.rawY - lastDragY
                    lastDragX = event.rawX
                    lastDragY = event.rawY
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                pinching = false
                // 🔓 ACTION_UP / CANCEL：恢复父布局拦截
                parent?.requestDisallowInterceptTouchEvent(false)
                // This runs on every UP and CANCEL, including those that end a drag or pinch.
                performClick()
                return true
            }
        }
        return true
    }

    // 始终拦截子视图的触摸事件，由本组件统一处理。
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    private fun beginPinch(event: MotionEvent) {
        pinching = true
        dragging = false
        // 以中心点为缩放基准。
        pivotX = width / 2f
        pivotY = height / 2f
        val screenSpans = screenSpans(event)
        startPinchSpanX = screenSpans.first
        startPinchSpanY = screenSpans.second
        startScaleX = scaleX
        startScaleY = scaleY
        pinchAxis = PinchAxis.UNDECIDED
    }

    /**
     * 根据双指跨度相对起始值的变化确定缩放轴向，
     * 再按跨度比例分别缩放 X/Y，并限制在最小与最大缩放之间。
     */
    private fun updatePinch(event: MotionEvent) {
        val currentSpans = screenSpans(event)
        val widthDelta = abs(currentSpans.first - startPinchSpanX)
        val heightDelta = abs(currentSpans.second - startPinchSpanY)

        // The axis is chosen once per pinch. Until one span changes by 10 px, no scaling happens.
        if (pinchAxis == PinchAxis.UNDECIDED &&
            max(widthDelta, heightDelta) >= AXIS_LOCK_SLOP
        ) {
            pinchAxis = when {
                // For example, widthDelta 20 and heightDelta 10 gives HORIZONTAL, since 20 > 13.5.
                // With 12 and 10, neither delta dominates, so the result is BOTH.
                widthDelta > heightDelta * AXIS_DOMINANCE -> PinchAxis.HORIZONTAL
                heightDelta > widthDelta * AXIS_DOMINANCE -> PinchAxis.VERTICAL
                else -> PinchAxis.BOTH
            }
        }

        // Requiring at least 12 px on that axis avoids ratios built on a near-zero span when the
        // fingers are almost aligned.
        if ((pinchAxis == PinchAxis.HORIZONTAL || pinchAxis == PinchAxis.BOTH) &&
            startPinchSpanX >= MIN_AXIS_SPAN && currentSpans.first >= MIN_AXIS_SPAN
        ) {
            // For example, startScaleX 1 with spans going from 100 to 150 gives 1.5. A current
            // span of 20 gives 0.2, which is clamped to 0.3.
            val rawScale = startScaleX * (currentSpans.first / startPinchSpanX)
            scaleX = rawScale.coerceIn(MIN_SCALE, MAX_SCALE)
        }

        if ((pinchAxis == PinchAxis.VERTICAL || pinchAxis == PinchAxis.BOTH) &&
            startPinchSpanY >= MIN_AXIS_SPAN && currentSpans.second >= MIN_AXIS_SPAN
        ) {
            val rawScale = startScaleY * (currentSpans.second / startPinchSpanY)
            scaleY = rawScale.coerceIn(MIN_SCALE, MAX_SCALE)
        }
    }

    /**
     * Only pointers 0 and 1 are measured. Local coordinates shrink with the view's scale, so
     * multiplying by the scale restores screen size: 100 px on screen at scale 2 reads as 50
     * locally, and 50 × 2 gives 100.
     */
    private fun screenSpans(event: MotionEvent): Pair<Float, Float> = Pair(
        abs(event.getX(1) - event.getX(0)) * scaleX,
        abs(event.getY(1) - event.getY(0)) * scaleY,
    )

    override fun performClick(): Boolean {
        // Provide click semantics so the system knows this view consumes click events.
        super.performClick()
        return true
    }

    /**
     * The slop and span limits are in pixels; MIN_SCALE and MAX_SCALE are scale factors.
     */
    private companion object {
        const val MIN_SCALE = 0.3f
        const val MAX_SCALE = 4f
        const val AXIS_LOCK_SLOP = 10f
        const val AXIS_DOMINANCE = 1.35f
        const val MIN_AXIS_SPAN = 12f
    }

    private enum class PinchAxis {
        UNDECIDED,
        HORIZONTAL,
        VERTICAL,
        BOTH,
    }
}
