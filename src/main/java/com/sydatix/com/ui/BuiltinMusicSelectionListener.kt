package com.sydatix.com.ui

import android.view.View
import android.widget.AdapterView

class BuiltinMusicSelectionListener(
    private val activity: VideoGenerationActivity
) : AdapterView.OnItemSelectedListener {
    private var firstBuiltinSelection = true

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (firstBuiltinSelection) {
            firstBuiltinSelection = false
            return
        }
        activity.selectBuiltInMusic(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
