/*
 * Forwards a tap on a list row to MainActivity.onListItemSelected, together with the captured
 * list, label, integer items and shared selection holder.
 */
package com.sydatix.com.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import kotlin.jvm.internal.Ref

class ListItemClickListener(private val selected: Ref.IntRef, private val listView: ListView, private val textView: TextView, private val activity: MainActivity, private val items: List<Int?>) : AdapterView.OnItemClickListener {

    /**
     * Because selected is a shared IntRef, the handler and the listener's creator work with one
     * selection value.
     */
    public override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { MainActivity.onListItemSelected(selected, listView, textView, activity, items, parent, view, position, id) }
}
