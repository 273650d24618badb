/*
 * Refreshes the text edit preview when the font spinner selection changes. The listener passes the
 * dialog's input, orientation option, spinner, text state, preview view, chosen color, item,
 * geometry fields and size input to showTextEditDialogUpdatePreview. lastFontPosition is a shared
 * reference holding the last position handled.
 */
package com.sydatix.com.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TextEditFontSelectedListener internal constructor(
    internal val lastFontPosition: Ref.IntRef,
    internal val updatingPreview: Ref.BooleanRef,
    internal val input: EditText,
    internal val verticalOption: RadioButton,
    internal val fontSpinner: Spinner,
    internal val textState: VideoEditorActivity.VideoTextState,
    internal val textView: TextView,
    internal val activity: VideoEditorActivity,
    internal val chosenColor: Ref.IntRef,
    internal val item: TransformableItemView,
    internal val geometryFields: Array<EditText>,
    internal val sizeInput: EditText,
    internal val usesAutoSize: Boolean
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A selection equal to the stored position is dropped, so reporting the current font again
        // does not rebuild the preview.
        if (position == lastFontPosition.element) return
        lastFontPosition.element = position
        // The position is stored before the update. The last argument is always true here, while
        // the text watcher passes its own autoFitText value.
        VideoEditorActivity.showTextEditDialogUpdatePreview(updatingPreview, input, verticalOption, fontSpinner, textState, textView, activity, chosenColor, item, geometryFields, sizeInput, usesAutoSize, true)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
