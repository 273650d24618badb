/*
 * Keeps the color picker in step with typed RGB values. After a text change, the watcher checks
 * that red, green and blue all parse as integers. It then builds the color with
 * showColorPickerSelectedRgb, sets it on the picker, clears the transparent box and refreshes the
 * preview. The shared updating flag lets other code write these fields without this watcher
 * reacting.
 */
package com.sydatix.com.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ColorPickerWatcher internal constructor(
    internal val updating: Ref.BooleanRef,
    internal val red: EditText,
    internal val green: EditText,
    internal val blue: EditText,
    internal val picker: ColorPickerView,
    internal val transparent: CheckBox,
    internal val preview: TextView,
    internal val activity: VideoEditorActivity
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // While the flag is set, the fields are being filled by code, and reacting here would feed
        // that value straight back into the picker.
        if (updating.element) return
        // 只有三个输入框都是整数时才更新颜色
        var all = true
        val fields = listOf(red, green, blue)
        for (field in fields) {
            // An empty or partly typed field gives null, and the picker and preview then keep
            // their previous color.
            val value = field.text.toString().toIntOrNull()
            if (value == null) {
                all = false
                break
            }
        }
        if (!all) return
        val selectedRgb = VideoEditorActivity.showColorPickerSelectedRgb(red, green, blue)
        picker.setColor(selectedRgb)
        // A typed color is treated as opaque, so the box is unchecked before the preview refresh
        // receives it.
        transparent.setChecked(false)
        VideoEditorActivity.showColorPickerUpdatePreview(
            preview,
            transparent,
            activity,
            selectedRgb)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
