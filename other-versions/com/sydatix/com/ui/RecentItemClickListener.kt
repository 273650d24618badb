/*
 * Turns a tap on a recent-games row into a call to MainActivity.onRecentItemSelected, passing the
 * views, history and items captured at creation along with the AdapterView callback arguments.
 */
package com.sydatix.com.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView

import kotlin.jvm.internal.Ref

class RecentItemClickListener(private val selected: Ref.IntRef, private val listView: ListView, private val imageView: ImageView, private val activity: MainActivity, private val history: RecentChessHistory, private val items: List<RecentChessItem?>) : AdapterView.OnItemClickListener {

    /**
     * Because selected is a shared IntRef, a value the handler writes there can be read by the
     * code that built this listener.
     */
    public override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { MainActivity.onRecentItemSelected(selected, listView, imageView, activity, history, items, parent, view, position, id) }
}
