/*
 * Lets the user browse a library of game entries, by folder or by search, and returns the chosen
 * entry to the calling activity as its result. loadLibrary reads the index on a worker thread and
 * fills allGames, allFolders and libraryIndex. restoreLastSelection then reads the shared
 * "builtin_library_navigation" preferences to rebuild the folder path, search text and highlighted
 * entry. rebuildRows turns that state into rows, which RowAdapter draws. openRow either goes into
 * a folder or saves the pick and finishes with RESULT_OK, and onPause writes the path, search and
 * scroll position back to the same preferences.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.sydatix.com.R
import org.json.JSONArray

class BuiltinLibraryActivity : Activity() {
    companion object {
        /**
         * Keys for the result intent. openRow also adds category, collection and position under
         * literal keys.
         */
        const val EXTRA_GAME_ID = "builtin_game_id"
        const val EXTRA_GAME_TITLE = "builtin_game_title"
    }

    /**
     * A row is a folder row when folderName is set and a game row when game is set. label and
     * detail fill the two text lines of the list item.
     */
    private data class LibraryRow(
        val label: String,
        val detail: String = "",
        val folderName: String? = null,
        val game: BuiltinChessEntry? = null
    )

    private lateinit var adapter: RowAdapter
    private lateinit var list: ListView
    private lateinit var search: EditText
    private lateinit var pathLabel: TextView
    private lateinit var count: TextView
    /**
     * Stays empty until the index loads, and rebuildRows does nothing while it is empty.
     */
    private val allGames = ArrayList<BuiltinChessEntry>()
    /**
     * Each folder is a list of names from the root. Restored browse paths are checked against this
     * list.
     */
    private val allFolders = ArrayList<List<String>>()
    private var libraryIndex: BuiltinChessIndex? = null
    /**
     * Folder names from the root, with empty meaning the root. The list is used directly as the
     * key into the index's per-folder maps.
     */
    private val currentPath = ArrayList<String>()
    private var lastSelectedGame: BuiltinChessEntry? = null
    /**
     * The same list object backs RowAdapter, so refilling it and calling notifyDataSetChanged is
     * enough to refresh the view.
     */
    private val rows = ArrayList<LibraryRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Truncates to whole pixels. For example, at density 2.75, dp(14) gives 38.
        fun dp(value: Int) = (value * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = getDrawable(R.drawable.bg_library_page)
        }

        val title = TextView(this).apply {
            setText(R.string.builtin_library)
            textSize = 21f
            setTextColor(Color.rgb(45, 39, 31))
            gravity = Gravity.CENTER
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@BuiltinLibraryActivity).apply {
                text = "‹"
                textSize = 36f
                gravity = Gravity.CENTER
                setOnClickListener { navigateBack() }
            }, LinearLayout.LayoutParams(dp(44), dp(48)))
            addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
            // An empty spacer as wide as the back arrow, so the title stays centred.
            addView(View(this@BuiltinLibraryActivity), LinearLayout.LayoutParams(dp(44), 1))
        }

        search = EditText(this).apply {
            hint = getString(R.string.search_builtin_record)
            isSingleLine = true
            background = getDrawable(R.drawable.bg_dialog_edit_text)
            setPadding(dp(12), 0, dp(12), 0)
        }
        pathLabel = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.rgb(103, 75, 36))
            setPadding(0, dp(10), 0, dp(4))
        }
        count = TextView(this).apply {
            setPadding(0, dp(3), 0, dp(8))
            setTextColor(Color.DKGRAY)
        }
        adapter = RowAdapter()
        list = ListView(this).apply {
            dividerHeight = 1
            background = getDrawable(R.drawable.bg_workspace_info_panel)
            adapter = this@BuiltinLibraryActivity.adapter
            // The position indexes rows directly because the adapter is backed by that same list.
            setOnItemClickListener { _, _, position, _ -> openRow(rows[position]) }
        }

        root.addView(header)
        root.addView(search)
        root.addView(pathLabel)
        root.addView(count)
        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Fires rebuildRows on every edit. Edits made before the library loads are ignored because
        // allGames is still empty.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                rebuildRows()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        loadLibrary()
    }

    private fun loadLibrary() {
        count.text = "正在加载内置棋库…"
        // runCatching keeps any load exception, so success and failure are both handled on the UI
        // thread.
        Thread {
            val result = runCatching { BuiltinChessLibrary.loadIndex(applicationContext) }
            runOnUiThread {
                // The activity may have closed while loading, so its views are not touched.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.onSuccess { index ->
                    libraryIndex = index
                    allGames.addAll(index.games)
                    allFolders.addAll(index.folders)
                    // Order matters. The path and search must be restored before rows are built,
                    // and rows must exist before the scroll position is applied.
                    restoreLastSelection()
                    rebuildRows()
                    restoreListPosition()
                }.onFailure { error ->
                    Toast.makeText(this,
                        getString(R.string.builtin_library_failed, error.message),
                        Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.apply {
            name = "builtin-library-loader"
            start()
        }
    }

    private fun folders(game: BuiltinChessEntry): List<String> = game.folderPath

    private fun restoreLastSelection() {
        val preferences = getSharedPreferences("builtin_library_navigation", MODE_PRIVATE)
        val lastId = preferences.getString("game_id", null)
        val lastCategory = preferences.getString("category", null)
        val lastCollection = preferences.getString("collection", null)
        // Prefers an entry matching id, category and collection, and falls back to the first entry
        // with that id alone.
        lastSelectedGame = lastId?.let { id ->
            allGames.firstOrNull { it.id == id && it.category == lastCategory &&
                it.collection == lastCollection }
                ?: allGames.firstOrNull { it.id == id }
        }
        currentPath.clear()
        // A saved path is trimmed from the end until it names a known folder. For example,
        // ["A","B","X"] with no folder X becomes ["A","B"]. Malformed JSON resets to the root.
        if (preferences.contains("browse_path_json")) {
            runCatching {
                val array = JSONArray(preferences.getString("browse_path_json", "[]"))
                for (index in 0 until array.length()) currentPath.add(array.getString(index))
                while (currentPath.isNotEmpty() && currentPath !in allFolders) {
                    currentPath.removeAt(currentPath.lastIndex)
                }
            }.onFailure { currentPath.clear() }
        } else {
            // With no saved path, the path comes from the last chosen entry's folder, or else from
            // its saved category and collection.
            val selectedGame = lastSelectedGame
            if (selectedGame != null) {
                currentPath.addAll(folders(selectedGame))
            } else if (lastCategory != null) {
                // For example, category "A" and collection "B / C" give ["A","B","C"]. If only
                // ["A"] and ["A","B"] exist as folders, the path becomes ["A","B"].
                val collectionParts = lastCollection.orEmpty().split(" / ")
                    .filter { it.isNotBlank() }
                val requestedPath = listOf(lastCategory) + collectionParts
                // Deepest known folder that is a prefix of the saved category/collection path
                currentPath.addAll(allFolders.filter { folder ->
                    requestedPath.take(folder.size) == folder
                }.maxByOrNull { it.size } ?: emptyList())
            }
        }
        // Done last, because setText fires the watcher, and that rebuild must see the restored
        // path.
        search.setText(preferences.getString("browse_search", "") ?: "")
    }

    private fun restoreListPosition() {
        val preferences = getSharedPreferences("builtin_library_navigation", MODE_PRIVATE)
        val position = preferences.getInt("browse_list_position", 0).coerceAtLeast(0)
        val offset = preferences.getInt("browse_list_offset", 0)
        // Posted so the list has taken the new rows first. The position is clamped, so a saved 40
        // with 10 rows scrolls to 9.
        list.post {
            if (rows.isNotEmpty()) {
                list.setSelectionFromTop(position.coerceAtMost(rows.lastIndex), offset)
            }
        }
    }

    private fun rebuildRows() {
        if (allGames.isEmpty()) return
        rows.clear()
        val query = search.text.toString().trim().lowercase()
        if (query.isNotEmpty()) {
            // A search ignores the current folder and scans every entry in index order, keeping at
            // most 500 matches.
            allGames.asSequence()
                .filter { it.searchText.contains(query) }
                .take(500)
                .forEach { game ->
                    rows.add(LibraryRow(game.title, detail(game), game = game))
                }
            pathLabel.setText(R.string.search_results)
        } else {
            // Child folders are stored as full paths, and last() gives the name to show. The
            // record count falls back to 0 when no count is stored.
            val childGroups = libraryIndex?.childrenByFolder?.get(currentPath) ?: emptyList()
            val childFolders = childGroups.map { it.last() }
            for (childFolder in childFolders) {
                val path = currentPath + childFolder
                rows.add(LibraryRow("📁  $childFolder",
                    getString(R.string.folder_record_count,
                        libraryIndex?.countsByFolder?.get(path) ?: 0), folderName = childFolder))
            }
            val games = libraryIndex?.gamesByFolder?.get(currentPath) ?: emptyList()
            for (game in games) rows.add(LibraryRow(game.title, detail(game), game = game))
            pathLabel.text = if (currentPath.isEmpty()) getString(R.string.library_root)
                else "内置棋库 / " + currentPath.joinToString(" / ")
        }
        // The capped message appears whenever exactly 500 rows exist, even if there were exactly
        // 500 matches.
        count.text = if (query.isNotEmpty() && rows.size == 500) getString(R.string.search_first_500)
            else getString(R.string.current_item_count, rows.size)
        adapter.notifyDataSetChanged()
    }

    private fun detail(game: BuiltinChessEntry): String {
        // Blank parts are dropped. For example, red "X", black "" and event "E" give "X · E", and
        // all blank gives "".
        return listOf(listOf(game.red, game.black).filter { it.isNotBlank() }.joinToString(" VS "),
            game.event).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun openRow(row: LibraryRow) {
        // Clearing the search already triggers a rebuild through the watcher. The explicit call
        // covers an empty search, where setText("") may not change anything.
        row.folderName?.let {
            currentPath.add(it)
            search.setText("")
            rebuildRows()
            return
        }
        val game = row.game ?: return
        // Only the chosen entry is saved here. The browse path and scroll state are saved in
        // onPause.
        getSharedPreferences("builtin_library_navigation", MODE_PRIVATE).edit()
            .putString("game_id", game.id)
            .putString("category", game.category)
            .putString("collection", game.collection)
            .apply()
        val result = Intent()
            .putExtra(EXTRA_GAME_ID, game.id)
            .putExtra(EXTRA_GAME_TITLE, game.title)
            .putExtra("builtin_category", game.category)
            .putExtra("builtin_collection", game.collection)
            .putExtra("builtin_position",
                libraryIndex?.gamesByFolder?.get(game.folderPath)?.indexOfFirst { it === game } ?: -1)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun navigateBack() {
        // Back first clears a search, then goes up one folder, and only at the root closes the
        // activity.
        when {
            search.text.isNotEmpty() -> search.setText("")
            currentPath.isNotEmpty() -> {
                currentPath.removeAt(currentPath.lastIndex)
                rebuildRows()
            }
            else -> finish()
        }
    }

    @Deprecated("Android back callback")
    override fun onBackPressed() {
        // Sends the system back action through the same steps as the on-screen arrow.
        navigateBack()
    }

    override fun onPause() {
        // Until the library has loaded, the saved navigation state has not been restored, so it
        // is kept as it is.
        if (libraryIndex == null) return super.onPause()
        // The saved offset is the pixel top of the first visible child, or 0 when the list shows
        // no children.
        val position = list.firstVisiblePosition.coerceAtLeast(0)
        val offset = list.getChildAt(0)?.top ?: 0
        getSharedPreferences("builtin_library_navigation", MODE_PRIVATE).edit()
            .putString("browse_path_json", JSONArray(currentPath).toString())
            .putString("browse_search", search.text?.toString().orEmpty())
            .putInt("browse_list_position", position)
            .putInt("browse_list_offset", offset)
            .apply()
        super.onPause()
    }

    /**
     * Uses the two-line system item layout. getView overwrites both lines, so the text
     * ArrayAdapter would put in text1 is replaced.
     */
    private inner class RowAdapter : ArrayAdapter<LibraryRow>(this@BuiltinLibraryActivity,
            android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val row = rows[position]
            // The highlight uses data-class equality, so an equal entry is marked even if it is a
            // different object.
            view.background = getDrawable(if (row.game != null && row.game == lastSelectedGame) {
                R.drawable.bg_library_row_selected
            } else {
                R.drawable.bg_library_row
            })
            val title = view.findViewById<TextView>(android.R.id.text1)
            title.text = row.label
            // Folder rows get larger text than game rows.
            title.textSize = if (row.folderName != null) 18f else 16f
            view.findViewById<TextView>(android.R.id.text2).text = row.detail
            return view
        }
    }
}
