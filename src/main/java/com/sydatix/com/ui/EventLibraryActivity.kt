/*
 * Lets the user browse a remote library of chess event records, first by month, then by event,
 * then by game. The picked game is downloaded into the cache directory and its path is returned in
 * a result Intent. Control runs loadCatalog → loadEvents → loadGames → downloadGame; each step
 * makes its network call on a new thread through runNetwork and applies the reply on the UI
 * thread. The shared rows list backs the adapter, and requestGeneration drops replies that a newer
 * request has replaced. Navigation state is saved in onPause and replayed once after the catalog
 * loads, paging games until the earlier view is reached again.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.R
import com.sydatix.com.cloud.ChessEvent
import com.sydatix.com.cloud.EventChessClient
import com.sydatix.com.cloud.EventMonth
import com.sydatix.com.cloud.RemoteChessGame
import java.io.File
import java.time.YearMonth

class EventLibraryActivity : Activity() {
    private lateinit var heading: TextView
    private lateinit var dateSelector: TextView
    private lateinit var status: TextView
    private lateinit var list: ListView
    /**
     * The adapter is built over this list, so each change needs notifyDataSetChanged. It holds
     * either event rows, or game rows plus at most one trailing "more" row.
     */
    private val rows = ArrayList<Row>()
    private val months = ArrayList<EventMonth>()
    /**
     * Holds either a catalog month value or a whole-year value ending in -00. It stays blank until
     * the catalog loads, and loadEvents and onPause treat blank as not ready.
     */
    private var selectedMonth = ""
    /**
     * These are read back from preferences in loadCatalog. restorePending stays true until
     * restoreSavedListPosition runs or the user backs out, and while it is true onPause writes
     * nothing.
     */
    private var restoreEventName: String? = null
    private var restoreEventField: String? = null
    private var restorePending = false
    private var selectedEvent: ChessEvent? = null
    /**
     * Highlights the matching game row. During a restore, paging continues until this game is
     * loaded; null means no game is selected.
     */
    private var selectedGameId: Long? = null
    private var restoreListPosition = 0
    private var restoreListOffset = 0
    private var restoreLoadedGameCount = 0
    /**
     * The paging cursor from the last games reply; it is sent only when appending.
     */
    private var nextCursor: Long? = null
    private var loading = false
    /**
     * Incremented by each fresh event or game load and by navigateBack. A reply whose captured
     * value differs is dropped, and appends reuse the current value, so a fresh load also cancels
     * pending appends.
     */
    private var requestGeneration = 0
    /**
     * The heading shown at month level, put back when the user leaves an event.
     */
    private var catalogTitle = "赛事棋谱"
    private lateinit var adapter: RowAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Converts dp to pixels by truncation, e.g. 14 at density 2.75 gives 38.5, truncated to
        // 38.
        fun dp(value: Int) = (value * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = getDrawable(R.drawable.bg_library_page)
        }

        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val back = TextView(this).apply {
            text = "‹"
            textSize = 36f
            gravity = Gravity.CENTER
            setOnClickListener { navigateBack() }
        }
        heading = TextView(this).apply {
            text = "赛事棋谱"; textSize = 21f; setTextColor(Color.rgb(45, 39, 31)); gravity = Gravity.CENTER
        }
        header.addView(back, LinearLayout.LayoutParams(dp(44), dp(48)))
        header.addView(heading, LinearLayout.LayoutParams(0, dp(48), 1f))
        // An empty spacer as wide as the back button, so the heading stays centred.
        header.addView(View(this), LinearLayout.LayoutParams(dp(44), 1))
        dateSelector = TextView(this).apply {
            // Stays hidden until a catalog with at least one usable month arrives.
            visibility = View.INVISIBLE; gravity = Gravity.CENTER; textSize = 16f
            setTextColor(Color.rgb(54, 47, 38))
            background = getDrawable(R.drawable.bg_import_select_button)
            setPadding(dp(12), 0, dp(12), 0)
            setOnClickListener { showMonthPicker() }
        }
        val selectors = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            addView(dateSelector, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)))
        }
        status = TextView(this).apply { setPadding(0, dp(8), 0, dp(8)); setTextColor(Color.DKGRAY) }

        adapter = RowAdapter()
        list = ListView(this).apply {
            dividerHeight = 1
            background = getDrawable(R.drawable.bg_workspace_info_panel)
            setAdapter(this@EventLibraryActivity.adapter)
            // Positions index straight into rows because the adapter wraps that same list.
            setOnItemClickListener { _, _, position, _ -> openRow(rows[position]) }
        }

        root.addView(header); root.addView(status); root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Added after the list, so the month selector sits at the bottom of the page.
        root.addView(selectors, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        setContentView(root)
        loadCatalog()
    }

    private fun loadCatalog() {
        status.text = "正在连接赛事棋谱库…"
        runNetwork {
            val response = EventChessClient.catalog()
            runOnUiThread {
                val currentMonth = YearMonth.now().toString()
                // Keeps months from 1949-01 through the current month. The string comparison
                // matches chronological order as long as the values are zero-padded yyyy-MM.
                months.clear(); months += response.months.filter {
                    it.value >= "1949-01" && it.value <= currentMonth
                }
                if (months.isEmpty()) { showError("暂无带日期的赛事棋谱"); return@runOnUiThread }
                val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
                val savedMonth = preferences.getString("month", null)
                // A saved month that is no longer listed gives -1, which is clamped to 0 so the
                // first month is used.
                val fallbackIndex = months.indexOfFirst { it.value == savedMonth }.coerceAtLeast(0)
                // A saved whole-year value such as 2019-00 is never itself in months. It is kept
                // only while some 2019 month remains; otherwise the fallback month applies.
                selectedMonth = savedMonth?.takeIf {
                    Regex("""\d{4}-00""").matches(it) && months.any { month ->
                        month.value.startsWith(it.substringBefore('-') + "-")
                    }
                } ?: months[fallbackIndex].value
                restoreEventName = preferences.getString("event_name", null)
                restoreEventField = preferences.getString("event_field", null)
                // Ids of 0 or less, including the -1 default, mean no selection.
                selectedGameId = preferences.getLong("selected_game_id", -1L).takeIf { it > 0 }
                restoreListPosition = preferences.getInt("list_position", 0).coerceAtLeast(0)
                restoreListOffset = preferences.getInt("list_offset", 0)
                restoreLoadedGameCount = preferences.getInt("loaded_game_count", 0).coerceAtLeast(0)
                // Arms the one-time restore that loadEvents, loadGames and
                // restoreSavedListPosition consume.
                restorePending = true
                updateDateSelectorText()
                dateSelector.visibility = View.VISIBLE
                catalogTitle = "赛事棋谱（166393盘）"
                heading.text = catalogTitle
                loadEvents()
            }
        }
    }

    private fun loadEvents() {
        if (selectedMonth.isBlank()) return
        // Taking a new generation here makes any older event or game reply stale.
        val generation = ++requestGeneration
        setLoading("正在读取${displayMonth(selectedMonth)}赛事…")
        runNetwork {
            val eventList = EventChessClient.events(selectedMonth)
            runOnUiThread {
                if (generation != requestGeneration) return@runOnUiThread
                rows.clear(); rows += eventList.map {
                    Row("📁  ${it.name}", "${it.gameCount}盘 · ${dateRange(it)}", event = it)
                }
                val total = eventList.sumOf { it.gameCount }
                status.text = "${displayMonth(selectedMonth)} · ${eventList.size}项赛事 · ${total}盘"
                finishLoading()
                // The saved event is matched only during a restore, by both name and field. If it
                // is found, its games load and positioning waits for them; otherwise the saved
                // position applies to the event list.
                val restoredEvent = if (restorePending) {
                    eventList.firstOrNull {
                        it.name == restoreEventName && it.field == restoreEventField
                    }
                } else null
                if (restoredEvent != null) {
                    selectedEvent = restoredEvent
                    heading.text = restoredEvent.name
                    loadGames()
                } else restoreSavedListPosition()
            }
        }
    }

    private fun updateDateSelectorText() {
        dateSelector.text = if (selectedMonth.isBlank()) "选择年月  ▾"
        else "${displayMonth(selectedMonth)}  ▾"
    }

    private fun showMonthPicker() {
        if (months.isEmpty()) return
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        // Lists each distinct year in catalog order.
        val years = months.map { it.value.substringBefore('-') }.distinct()
        val yearPicker = NumberPicker(this).apply {
            minValue = 0; maxValue = years.lastIndex; displayedValues = years.map { "${it}年" }.toTypedArray()
            // A year not in the list gives indexOf -1, which falls back to the first year.
            value = years.indexOf(selectedMonth.substringBefore('-')).coerceAtLeast(0)
            // The wheel wraps only with three or more entries.
            wrapSelectorWheel = years.size > 2; descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }
        val monthPicker = NumberPicker(this).apply {
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        }
        var currentMonthValues = emptyList<String>()
        // The "-00" entry stands for the whole year
        fun populate(year: String, requestedMonth: String?) {
            val monthValues = listOf("$year-00") + months
                .filter { it.value.startsWith("$year-") }.map { it.value }
            currentMonthValues = monthValues
            // displayedValues is cleared before the range changes, because NumberPicker rejects a
            // displayed array shorter than a new range.
            monthPicker.displayedValues = null
            monthPicker.minValue = 0; monthPicker.maxValue = monthValues.lastIndex.coerceAtLeast(0)
            monthPicker.displayedValues = monthValues.map {
                // Month 0 gets the whole-year label; any other month shows its number.
                val month = it.substringAfter('-').toInt()
                if (month <= 0) "全部" else "${month}月"
            }.toTypedArray()
            // A requested month outside this year, or null after a year change, selects the
            // whole-year entry at index 0.
            monthPicker.value = monthValues.indexOf(requestedMonth).takeIf { it >= 0 } ?: 0
            monthPicker.wrapSelectorWheel = monthValues.size > 2
        }
        populate(years[yearPicker.value], selectedMonth)
        // Changing the year resets the month wheel to the whole-year entry.
        yearPicker.setOnValueChangedListener { _, _, index -> populate(years[index], null) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), 0)
            addView(yearPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(monthPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        AlertDialog.Builder(this).setYueJiaTitle("选择赛事年月")
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val month = currentMonthValues.getOrNull(monthPicker.value) ?: return@setPositiveButton
                // Confirming the same month does nothing. A different month drops the event and
                // game selection and reloads the events.
                if (month != selectedMonth) {
                    selectedMonth = month; selectedEvent = null; selectedGameId = null
                    heading.text = catalogTitle; updateDateSelectorText(); loadEvents()
                }
            }
            .show()
    }

    private fun loadGames(append: Boolean = false) {
        val event = selectedEvent ?: return
        // An append keeps the current generation, so a fresh load or a back press started
        // meanwhile makes the append's reply stale.
        if (!append) requestGeneration++
        val generation = requestGeneration
        setLoading(if (append) "正在加载更多…" else "正在读取${event.name}…", clear = !append)
        runNetwork {
            // The cursor is null on a first page.
            val response = EventChessClient.games(selectedMonth, event, nextCursor.takeIf { append })
            runOnUiThread {
                if (generation != requestGeneration) return@runOnUiThread
                // The old "more" row is removed before the next page is added, so only the newest
                // one can end the list.
                if (append && rows.lastOrNull()?.more == true) rows.removeAt(rows.lastIndex)
                rows += response.games.map { game ->
                    val players = listOf(game.redPlayer, game.blackPlayer).filter { it.isNotBlank() }
                        .joinToString(" VS ").ifBlank { "棋手未知" }
                    Row(game.title, "$players · ${game.result.ifBlank { "结果未知" }} · ${game.date}", game = game)
                }
                nextCursor = response.nextCursor
                if (response.hasMore) rows += Row("加载更多", "继续查看本赛事棋谱", more = true)
                status.text = "${event.name} · 已显示${rows.count { it.game != null }}盘"
                finishLoading()
                // When no game is selected, it counts as visible.
                val restoredGameVisible = selectedGameId?.let { id -> rows.any { it.game?.id == id } } ?: true
                // While restoring, pages keep loading as long as the server has more and either
                // fewer than the saved count of games are shown or the saved game has not
                // appeared. E.g. with a saved count of 45 and pages of 20, three pages load before
                // positioning.
                if (restorePending && response.hasMore && (
                        rows.count { it.game != null } < restoreLoadedGameCount || !restoredGameVisible
                    )
                ) loadGames(append = true) else restoreSavedListPosition()
            }
        }
    }

    /**
     * An event row opens its games, the "more" row appends the next page, and a game row
     * downloads. Clicks cannot arrive while the list is disabled for loading.
     */
    private fun openRow(row: Row) {
        when {
            row.event != null -> {
                selectedEvent = row.event; selectedGameId = null; heading.text = row.event.name
                loadGames()
            }
            row.more -> loadGames(append = true)
            row.game != null -> downloadGame(row.game)
        }
    }

    private fun downloadGame(game: RemoteChessGame) {
        // Highlights the tapped row at once; rows are kept during the download (clear = false).
        selectedGameId = game.id; adapter.notifyDataSetChanged()
        setLoading("正在下载棋谱…", clear = false)
        runNetwork {
            val detail = EventChessClient.game(game.id)
            // Replaces characters that common file systems forbid in names with _, keeps at most
            // 80 characters, and uses a default title if the result is blank.
            val safeTitle = detail.title.replace(Regex("""[\\/:*?"<>|]"""), "_").take(80).ifBlank { "赛事棋谱" }
            // The id in the name keeps games with equal titles apart.
            val file = File(cacheDir, "event_${detail.id}_${safeTitle}.ubb")
            // Written on the network thread; a write failure goes to runNetwork's error handler.
            file.writeText(detail.ubb, Charsets.UTF_8)
            runOnUiThread {
                // If the user left the event during the download, no result is set.
                val currentEvent = selectedEvent ?: return@runOnUiThread showError("赛事目录已经失效")
                setResult(RESULT_OK, Intent().apply {
                    putExtra(EXTRA_FILE_PATH, file.absolutePath)
                    putExtra(EXTRA_GAME_TITLE, detail.title)
                    putExtra(EXTRA_GAME_ID, detail.id)
                    putExtra(EXTRA_MONTH, selectedMonth)
                    putExtra(EXTRA_EVENT_FIELD, currentEvent.field)
                    putExtra(EXTRA_EVENT_NAME, currentEvent.name)
                })
                finish()
            }
        }
    }

    private fun runNetwork(block: () -> Unit) {
        // Each call gets its own thread, and any exception, including from file writes, is shown
        // as an error on the UI thread. A successful block must post its own UI work.
        Thread({
            runCatching(block).onFailure { error ->
                runOnUiThread { showError(error.message ?: "网络请求失败") }
            }
        }, "event-library-network").start()
    }

    private fun setLoading(text: String, clear: Boolean = true) {
        loading = true; list.isEnabled = false; status.text = text
        // Only rows.clear depends on clear; notifyDataSetChanged runs in both cases.
        if (clear) rows.clear(); adapter.notifyDataSetChanged()
    }
    /**
     * The list is disabled from setLoading until here, which blocks row clicks during a load.
     */
    private fun finishLoading() { loading = false; list.isEnabled = true; adapter.notifyDataSetChanged() }
    /**
     * Runs at most once per restore, because restorePending is cleared first. The scroll is posted
     * so it happens after the ListView lays out the new rows, and the position is clamped to the
     * last row.
     */
    private fun restoreSavedListPosition() {
        if (!restorePending) return
        restorePending = false
        list.post {
            if (rows.isNotEmpty()) {
                list.setSelectionFromTop(
                    restoreListPosition.coerceAtMost(rows.lastIndex), restoreListOffset
                )
            }
        }
    }

    private fun showError(message: String) {
        // Re-enables the list so the user can retry or go back after a failure.
        loading = false; list.isEnabled = true; status.text = message; adapter.notifyDataSetChanged()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun navigateBack() {
        // Bumping the generation discards any in-flight reply for the event being left, and a
        // restore still under way ends here. Backing out of an event reloads the same month's
        // events; only at the event level does it close.
        requestGeneration++
        restorePending = false
        if (selectedEvent != null) {
            loading = false; selectedEvent = null; heading.text = catalogTitle; dateSelector.isEnabled = true
            loadEvents()
        } else finish()
    }
    @Deprecated("Android back callback")
    override fun onBackPressed() = navigateBack()

    override fun onPause() {
        // Until the catalog has loaded and the saved state has been restored, that state is kept
        // as it is.
        if (selectedMonth.isBlank() || restorePending) return super.onPause()
        // The first visible position and its child's pixel top let setSelectionFromTop bring back
        // the same scroll.
        val position = list.firstVisiblePosition.coerceAtLeast(0)
        val offset = list.getChildAt(0)?.top ?: 0
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().apply {
            if (selectedMonth.isNotBlank()) putString("month", selectedMonth)
            // With no event selected this stores null, so a month-level save clears any event to
            // restore.
            putString("event_name", selectedEvent?.name)
            putString("event_field", selectedEvent?.field)
            putLong("selected_game_id", selectedGameId ?: -1L)
            putInt("list_position", position)
            putInt("list_offset", offset)
            // Counted so a restore can page until this many games are shown again.
            putInt("loaded_game_count", rows.count { it.game != null })
            apply()
        }
        super.onPause()
    }
    /**
     * 2021-07 gives the year-and-month form with 7, 2021-00 the whole-year form; an unparsable
     * month part leaves the number empty.
     */
    private fun displayMonth(month: String): String = month.split('-').let {
        val year = it.getOrNull(0).orEmpty()
        val monthNumber = it.getOrNull(1)?.toIntOrNull()
        if (monthNumber == 0) "${year}年全部" else "${year}年${monthNumber ?: ""}月"
    }
    /**
     * Shows one date when the event starts and ends on the same day, otherwise a range.
     */
    private fun dateRange(event: ChessEvent): String =
        if (event.firstDate == event.lastDate) event.lastDate else "${event.firstDate} 至 ${event.lastDate}"
    /**
     * Each row built here sets exactly one of event, game or more, and openRow and the adapter
     * branch on which one is set.
     */
    private data class Row(
        val title: String,
        val detail: String,
        val event: ChessEvent? = null,
        val game: RemoteChessGame? = null,
        val more: Boolean = false
    )
    /**
     * Wraps rows itself, so changes to rows appear after notifyDataSetChanged.
     */
    private inner class RowAdapter : ArrayAdapter<Row>(
        this@EventLibraryActivity, android.R.layout.simple_list_item_2, android.R.id.text1, rows
    ) {
        /**
         * Fills simple_list_item_2's two text views. The background marks the selected game,
         * events get larger text, and the "more" row gets its own colour.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val row = rows[position]
            view.background = getDrawable(
                if (row.game != null && row.game.id == selectedGameId) R.drawable.bg_library_row_selected
                else R.drawable.bg_library_row
            )
            view.findViewById<TextView>(android.R.id.text1).apply {
                text = row.title
                textSize = if (row.event != null) 18f else 16f
                setTextColor(if (row.more) Color.rgb(151, 55, 42) else Color.rgb(45, 39, 31))
            }
            view.findViewById<TextView>(android.R.id.text2).apply {
                text = row.detail
                setTextColor(Color.DKGRAY)
            }
            return view
        }
    }

    companion object {
        /**
         * Keys of the extras put on the result Intent in downloadGame.
         */
        const val EXTRA_FILE_PATH = "event_game_file_path"
        const val EXTRA_GAME_TITLE = "event_game_title"
        const val EXTRA_GAME_ID = "event_game_id"
        const val EXTRA_MONTH = "event_month"
        const val EXTRA_EVENT_FIELD = "event_field"
        const val EXTRA_EVENT_NAME = "event_name"
        /**
         * The preferences file that holds the navigation state saved in onPause.
         */
        private const val PREFS = "event_library_navigation"
    }
}
