/*
 * Extensions on AlertDialog.Builder that swap the standard dialog title for an inflated title-bar
 * layout. The resource overload loads the text and passes it to the CharSequence version.
 */
package com.sydatix.com.ui

import android.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import com.sydatix.com.R

fun AlertDialog.Builder.setYueJiaTitle(titleRes: Int): AlertDialog.Builder {
    return setYueJiaTitle(context.getText(titleRes))
}

fun AlertDialog.Builder.setYueJiaTitle(title: CharSequence): AlertDialog.Builder {
    val titleView = LayoutInflater.from(context).inflate(R.layout.dialog_title_bar, null)
    titleView.findViewById<TextView>(R.id.dialog_title_text).text = title
    return setCustomTitle(titleView)
}
