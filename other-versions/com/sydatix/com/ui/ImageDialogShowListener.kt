/*
 * Runs setup when the image dialog appears: onShow hands the shared reference, both inputs, the
 * image view, the state, the options, the spinner and the activity to
 * VideoEditorActivity.handleShow, with the shown DialogInterface last.
 */
package com.sydatix.com.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class ImageDialogShowListener(
    val ref: Ref.ObjectRef<*>,
    val firstInput: EditText,
    val imageView: ImageView,
    val state: VideoEditorActivity.VideoImageState,
    val options: List<*>,
    val spinner: Spinner,
    val secondInput: EditText,
    val activity: VideoEditorActivity
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        VideoEditorActivity.handleShow(ref, firstInput, imageView, state, options, spinner, secondInput, activity, dialogInterface)
    }
}
