/*
 * Rebuilds the text edit preview after every edit of a watched field by calling
 * showTextEditDialogUpdatePreview. It passes the same dialog inputs, text state, color reference,
 * item and geometry fields that the font listener uses. Only the after-change callback does any
 * work; the shared updatingPreview flag is passed along to the update method.
 */
package com.sydatix.com.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TextEditWatcher internal constructor(
    internal val autoFitText: Boolean,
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
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // autoFitText is fixed when the watcher is built and goes in as the last argument, so each
        // instance settles that flag once.
        VideoEditorActivity.showTextEditDialogUpdatePreview(updatingPreview, input, verticalOption, fontSpinner, textState, textView, activity, chosenColor, item, geometryFields, sizeInput, usesAutoSize, autoFitText)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
