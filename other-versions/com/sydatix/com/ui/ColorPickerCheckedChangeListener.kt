/*
 * Relays check changes to VideoEditorActivity.handleCheckedChanged together with the red, green
 * and blue inputs, the preview and the transparency checkbox, adding the toggled button and its
 * new checked state.
 */
package com.sydatix.com.ui

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

class ColorPickerCheckedChangeListener(
    val red: EditText,
    val green: EditText,
    val blue: EditText,
    val preview: TextView,
    val transparent: CheckBox,
    val activity: VideoEditorActivity
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        VideoEditorActivity.handleCheckedChanged(red, green, blue, preview, transparent, activity, compoundButton, isChecked)
    }
}
