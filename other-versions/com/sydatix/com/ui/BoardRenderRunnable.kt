/*
 * Captures every input of a board render step so the step can be run later as a Runnable. run does
 * no work of its own: it calls VideoEditorActivity.handleRun with all fields in constructor order,
 * including both boards, the visible region mode and rect, the item view and the callback.
 */
package com.sydatix.com.ui

import android.graphics.Rect
import java.io.File

class BoardRenderRunnable(
    val firstList: List<*>,
    val activity: VideoEditorActivity,
    val file: File,
    val secondList: List<*>,
    val thirdList: List<*>,
    val firstArray: IntArray,
    val secondArray: IntArray,
    val mode: VideoEditorActivity.VisibleRegionMode,
    val rect: Rect,
    val firstBoard: ChessBoardView,
    val secondBoard: ChessBoardView,
    val text: String,
    val firstValue: Int,
    val secondValue: Int,
    val map: Map<*, *>,
    val item: TransformableItemView,
    val callback: Function2<*, *, *>,
    val lastValue: Int
) : Runnable {
    override fun run() {
        VideoEditorActivity.handleRun(firstList, activity, file, secondList, thirdList, firstArray, secondArray, mode, rect, firstBoard, secondBoard, text, firstValue, secondValue, map, item, callback, lastValue)
    }
}
