/*
 * Forwards a click on any view in the image dialog to VideoEditorActivity.handleClick, passing the
 * shared reference, the dialog's inputs, the image view, the state, the options and the spinner,
 * with the clicked view as the last argument.
 */
package com.sydatix.com.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class ImageDialogClickListener(
    val ref: Ref.ObjectRef<*>,
    val activity: VideoEditorActivity,
    val firstInput: EditText,
    val imageView: ImageView,
    val state: VideoEditorActivity.VideoImageState,
    val options: List<*>,
    val spinner: Spinner,
    val secondInput: EditText
) : View.OnClickListener {
    override fun onClick(view: View) {
        VideoEditorActivity.handleClick(ref, activity, firstInput, imageView, state, options, spinner, secondInput, view)
    }
}
