package com.sydatix.com.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class BuiltinMusicSelectionListener(
    private val firstBuiltinSelection: Ref.BooleanRef,
    private val activity: VideoGenerationActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (firstBuiltinSelection.element) {
            firstBuiltinSelection.element = false
            return
        }
        activity.selectBuiltInMusic(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
