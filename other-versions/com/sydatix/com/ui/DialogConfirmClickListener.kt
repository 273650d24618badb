/*
 * Routes a click in the dialog to MainActivity.onDialogConfirm with the dialog, its text field,
 * its layout and the recent items captured when the listener was built.
 */
package com.sydatix.com.ui

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

class DialogConfirmClickListener(private val dialog: AlertDialog, private val editText: EditText, private val activity: MainActivity, private val items: List<RecentChessItem?>, private val layout: LinearLayout) : View.OnClickListener {

    /**
     * The clicked view is passed through as given, and may be null.
     */
    public override fun onClick(view: View?) { MainActivity.onDialogConfirm(dialog, editText, activity, items, layout, view) }
}
