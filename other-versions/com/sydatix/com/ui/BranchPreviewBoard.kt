/*
 * Children of this container never get touch events, because onInterceptTouchEvent returns true
 * for every event.
 */
package com.sydatix.com.ui

import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 拦截所有触摸事件的预览棋盘容器。
 */
class BranchPreviewBoard internal constructor(activity: VideoEditorActivity) : FrameLayout(activity) {
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
