/*
 * Lists the games of a library whose "library.json" manifest is found through CblDocumentStore,
 * filters them by search text, and lets the user select, open, move or delete a game, reporting
 * the outcome through the activity result. onCreate takes the library URI from the intent or from
 * the saved "last_library_uri", builds the views, then loadLibrary parses the manifest on a worker
 * thread and fills allGames, from which rebuild derives the visible rows. allGames keeps the order
 * of the manifest's "games" array, so one index addresses both. Moves and deletes edit a copy of
 * manifestJson on a worker thread, write it back, and only then apply the same change to allGames.
 * libraryMutating blocks a second write until the first one finishes, and selection, search and
 * scroll state are saved per library.
 */
package com.sydatix.com.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.sydatix.com.R

import java.util.Collections

import org.json.JSONObject

class CblLibraryActivity : Activity() {
    /**
     * One manifest entry; wherever a game is located in allGames, id and file are compared
     * together rather than id alone.
     */
    private data class GameRow(
        val id: Int,
        val file: String,
        val title: String,
        val red: String,
        val black: String,
        val event: String
    ) {
        /**
         * Computed once per row and lowercased, so rebuild can do a plain contains check against a
         * lowercased query; the fields are joined with spaces, so a query can also match across
         * the boundary of two fields.
         */
        val searchText = "$title $red $black $event".lowercase()
    }

    /**
     * Everything the worker thread in loadLibrary produces, handed to the UI thread in one piece
     * so the fields are assigned together.
     */
    private data class LibraryLoad(
        val name: String,
        val games: List<GameRow>,
        val json: JSONObject,
        val manifestUri: Uri
    )

    /**
     * fileDeleted is false when the game document could not be removed or its removal threw; the
     * manifest change still counts as a success.
     */
    private data class DeleteResult(val json: JSONObject, val fileDeleted: Boolean)

    private data class RowHolder(
        val title: TextView,
        val details: TextView,
        val select: TextView
    )

    /**
     * Backed directly by the rows list, so changes to rows appear after notifyDataSetChanged;
     * getView builds its own layout and does not use the views of the stock layout passed here.
     */
    private inner class RowAdapter : ArrayAdapter<GameRow>(
        this@CblLibraryActivity,
        android.R.layout.simple_list_item_2,
        android.R.id.text1,
        rows
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val activity = this@CblLibraryActivity
            val scale = activity.resources.displayMetrics.density
            // A recycled view is reused only if it is a LinearLayout carrying a RowHolder tag;
            // anything else gets a fresh row built below.
            val existing = convertView as? LinearLayout
            val holder: RowHolder
            val row = if (existing != null && existing.tag is RowHolder) {
                holder = existing.tag as RowHolder
                existing
            } else {
                holder = RowHolder(
                    TextView(activity).apply {
                        textSize = 16f
                        setTextColor(Color.rgb(45, 39, 31))
                        maxLines = 2
                    },
                    TextView(activity).apply {
                        textSize = 12f
                        setTextColor(Color.DKGRAY)
                        maxLines = 1
                    },
                    TextView(activity).apply {
                        text = ""
                        textSize = 14f
                        setTypeface(typeface, Typeface.BOLD)
                        gravity = Gravity.CENTER
                        setTextColor(Color.rgb(92, 67, 44))
                        contentDescription = ""
                        isFocusable = false
                        background = activity.getDrawable(R.drawable.bg_dialog_action_button)
                    }
                )
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    tag = holder
                    // Sizes are in dp multiplied by the screen density, e.g. 72 dp at density 2.0
                    // gives a 144 px minimum height.
                    minimumHeight = (72 * scale).toInt()
                    addView(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding((12 * scale).toInt(), (7 * scale).toInt(), (5 * scale).toInt(), (7 * scale).toInt())
                        addView(
                            holder.title,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        )
                        addView(
                            holder.details,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        )
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(
                        holder.select,
                        LinearLayout.LayoutParams((62 * scale).toInt(), (42 * scale).toInt()).apply {
                            marginEnd = (6 * scale).toInt()
                        }
                    )
                }
            }

            // Reads from rows, not allGames, so the position matches the filtered list the
            // ListView shows.
            val game = rows[position]
            // The background is set on every bind because a recycled view still carries the
            // highlight of the row it showed before.
            row.background = activity.getDrawable(
                if (game.id == activity.selectedId) R.drawable.bg_library_row_selected
                else R.drawable.bg_library_row
            )
            holder.title.text = game.title
            // Blank fields are dropped before joining, so a game with no players shows only its
            // event and a game with nothing shows empty details.
            holder.details.text = arrayOf(
                listOf(game.red, game.black).filter(String::isNotBlank).joinToString(""),
                game.event
            ).filter(String::isNotBlank).joinToString("")
            // The listener is rebound on each bind so a recycled view opens the game now at this
            // position; the button opens directly without the row being selected first.
            holder.select.setOnClickListener { activity.openGame(game) }
            return row
        }
    }

    private lateinit var libraryUri: Uri
    /**
     * Assigned only after a successful load; writeManifest relies on it, and the management
     * buttons can only act once rows has been filled by that load.
     */
    private lateinit var manifestUri: Uri
    /**
     * Last manifest known to be written; moves and deletes work on a copy of it, so a failed write
     * leaves it unchanged.
     */
    private lateinit var manifestJson: JSONObject
    private lateinit var heading: TextView
    private lateinit var search: EditText
    private lateinit var count: TextView
    private lateinit var moveUp: TextView
    private lateinit var moveDown: TextView
    private lateinit var delete: TextView
    private lateinit var list: ListView
    private lateinit var adapter: RowAdapter
    /**
     * Full game list in manifest order; indices into it are used directly as indices into the
     * manifest's games array.
     */
    private val allGames = mutableListOf<GameRow>()
    /**
     * Filtered subset of allGames matching the search text; this is the adapter's backing list.
     */
    private val rows = mutableListOf<GameRow>()
    /**
     * -1 means no selection; the value is matched against GameRow.id.
     */
    private var selectedId = -1
    /**
     * Supplied by the caller to identify the game currently open on the board; matched against
     * manifest file paths during load.
     */
    private var currentGameFile: String? = null
    private var currentGamePosition = -1
    /**
     * Set only when the open game was found during load; requestDeleteGame refuses to delete this
     * game.
     */
    private var openedGameId = -1
    /**
     * True while a worker thread is writing the manifest; move, delete and button state all check
     * it.
     */
    private var libraryMutating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rawUri = intent.getStringExtra(EXTRA_LIBRARY_URI)
            ?: getSharedPreferences("cbl_library", MODE_PRIVATE).getString("last_library_uri", null)
        // With no URI from either the intent or preferences the activity closes without setting a
        // result.
        if (rawUri.isNullOrBlank()) {
            finish()
            return
        }
        libraryUri = Uri.parse(rawUri)
        currentGameFile = intent.getStringExtra(EXTRA_CURRENT_GAME_FILE)
        currentGamePosition = intent.getIntExtra(EXTRA_CURRENT_GAME_POSITION, -1)
        // The views must exist before loadLibrary, whose UI-thread callback writes into heading,
        // search and list.
        buildUi()
        loadLibrary()
    }

    private fun buildUi() {
        val scale = resources.displayMetrics.density
        val margin = (14 * scale).toInt()
        heading = TextView(this).apply {
            text = ""
            textSize = 21f
            setTextColor(Color.rgb(45, 39, 31))
            gravity = Gravity.CENTER
        }
        val back = TextView(this).apply {
            text = ""
            textSize = 36f
            gravity = Gravity.CENTER
            setOnClickListener { finish() }
        }
        val sourceSwitch = TextView(this).apply {
            text = ""
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(45, 39, 31))
            // Returns RESULT_OK with EXTRA_SWITCH_SOURCE set to true and closes; the same result
            // is sent when loading fails.
            setOnClickListener {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_SWITCH_SOURCE, true))
                finish()
            }
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(back, LinearLayout.LayoutParams((44 * scale).toInt(), (48 * scale).toInt()))
            addView(heading, LinearLayout.LayoutParams(0, (48 * scale).toInt(), 1f))
            addView(sourceSwitch, LinearLayout.LayoutParams((90 * scale).toInt(), (48 * scale).toInt()))
        }
        search = EditText(this).apply {
            hint = "搜索标题、棋手或赛事"
            isSingleLine = true
            background = getDrawable(R.drawable.bg_dialog_edit_text)
            setPadding((12 * scale).toInt(), 0, (12 * scale).toInt(), 0)
        }
        count = TextView(this).apply {
            text = "正在读取棋库…"
            setPadding(0, (8 * scale).toInt(), 0, (8 * scale).toInt())
            setTextColor(Color.DKGRAY)
        }
        // Local factory for the three action buttons; the delete button passes its own red text
        // color instead of the default.
        fun managementButton(label: String, color: Int = Color.rgb(92, 67, 44)) = TextView(this).apply {
            text = label
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(color)
            background = getDrawable(R.drawable.bg_dialog_action_button)
        }
        moveUp = managementButton("")
        moveDown = managementButton("")
        delete = managementButton("", Color.rgb(143, 48, 40))
        val managementActions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(moveUp, LinearLayout.LayoutParams(0, (42 * scale).toInt(), 1f).apply {
                marginEnd = (3 * scale).toInt()
            })
            addView(moveDown, LinearLayout.LayoutParams(0, (42 * scale).toInt(), 1f).apply {
                marginStart = (3 * scale).toInt()
                marginEnd = (3 * scale).toInt()
            })
            addView(delete, LinearLayout.LayoutParams(0, (42 * scale).toInt(), 1f).apply {
                marginStart = (3 * scale).toInt()
            })
        }
        // Each action works only on a selected game that is still among the visible rows;
        // otherwise the click does nothing.
        moveUp.setOnClickListener { selectedGame()?.let { moveGame(it, -1) } }
        moveDown.setOnClickListener { selectedGame()?.let { moveGame(it, 1) } }
        delete.setOnClickListener { selectedGame()?.let(::requestDeleteGame) }
        adapter = RowAdapter()
        list = ListView(this).apply {
            dividerHeight = 1
            background = getDrawable(R.drawable.bg_workspace_info_panel)
            adapter = this@CblLibraryActivity.adapter
            // Tapping a row only selects it and saves the selection; opening a game goes through
            // the row's own button.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                selectedId = rows[position].id
                navigationPrefs().edit().putInt("selected_id", selectedId).apply()
                this@CblLibraryActivity.adapter.notifyDataSetChanged()
                updateManagementActions()
            }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(margin, margin, margin, margin)
                background = getDrawable(R.drawable.bg_library_page)
                addView(header)
                addView(search)
                addView(count)
                addView(managementActions)
                addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        )
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            // Every text change rebuilds rows; setText calls made during loadLibrary also pass
            // through here.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = rebuild()
        })
    }

    private fun loadLibrary() {
        // Reading and parsing happen off the main thread; any failure, such as a missing stream,
        // invalid JSON, an incomplete library or an entry without "file", ends up in result.
        Thread {
            val result = runCatching {
                val manifestUri = CblDocumentStore.resolve(contentResolver, libraryUri, "library.json")
                val raw = contentResolver.openInputStream(manifestUri)?.use { it.bufferedReader().readText() }
                    ?: error("")
                val manifest = JSONObject(raw)
                // A manifest whose "complete" flag is missing or false is rejected, and the
                // message becomes the failure toast.
                require(manifest.optBoolean("complete")) { "这个棋库尚未转换完成" }
                val loadedGames = buildList {
                    val source = manifest.getJSONArray("games")
                    for (i in 0 until source.length()) {
                        val row = source.getJSONObject(i)
                        val id = row.optInt("", i + 1)
                        val file = row.getString("file")
                        // A blank title falls back to the 1-based position, e.g. the third entry
                        // shows "3".
                        val title = row.optString("title").ifBlank { "${i + 1}" }
                        add(GameRow(id, file, title, row.optString("red"), row.optString("black"), row.optString("event")))
                    }
                }
                val loadedName = manifest.optString("name").ifBlank { "" }
                LibraryLoad(loadedName, loadedGames, manifest, manifestUri)
            }
            // Results are applied on the UI thread because views and the game lists are touched
            // there.
            runOnUiThread {
                result.onSuccess { load ->
                    val (name, loadedGames, manifest, resolvedManifestUri) = load
                    manifestJson = manifest
                    manifestUri = resolvedManifestUri
                    // The library URI is remembered only after it loaded successfully.
                    getSharedPreferences("cbl_library", MODE_PRIVATE)
                        .edit()
                        .putString("last_library_uri", libraryUri.toString())
                        .apply()
                    heading.text = name
                    allGames.addAll(loadedGames)
                    val navigation = navigationPrefs()
                    // Prefer the game currently open in the board, matched by normalized path
                    val opened = currentGameFile
                        ?.replace('\\', '/')
                        ?.trimStart(*charArrayOf())
                        ?.lowercase()
                        ?.let { file ->
                            loadedGames.firstOrNull {
                                it.file.replace('\\', '/').trimStart(*charArrayOf()).lowercase() == file
                            }
                        }
                        ?: loadedGames.getOrNull(currentGamePosition)
                    // A game found as currently open wins over saved state, and the search is
                    // cleared so that game is guaranteed to be in rows.
                    if (opened != null) {
                        selectedId = opened.id
                        openedGameId = opened.id
                        navigation.edit().putInt("selected_id", opened.id).putString("search", "").apply()
                        search.setText("")
                    } else {
                        // Otherwise the selection and search text saved for this library are
                        // restored.
                        selectedId = navigation.getInt("selected_id", -1)
                        search.setText(navigation.getString("search", "").orEmpty())
                    }
                    // rebuild must run before the position is computed, because the saved search
                    // decides which rows exist.
                    rebuild()
                    val selectedIndex = rows.indexOfFirst { it.id == selectedId }
                    // A visible selection is scrolled to with zero offset; otherwise the saved
                    // position is clamped, e.g. 40 saved with 10 rows gives 9, and no rows give 0.
                    val restoredPosition = if (selectedIndex >= 0) selectedIndex
                    else navigation.getInt("list_position", 0).coerceIn(0, rows.lastIndex.coerceAtLeast(0))
                    val restoredOffset = if (selectedIndex >= 0) 0
                    else navigation.getInt("list_offset", 0)
                    // Posted so the scroll is applied after the list has been laid out with the
                    // new rows.
                    list.post {
                        if (rows.isNotEmpty()) list.setSelectionFromTop(restoredPosition, restoredOffset)
                    }
                }
                result.onFailure { error ->
                    val preferences = getSharedPreferences("cbl_library", MODE_PRIVATE)
                    // The saved URI is forgotten only if it points at this failing library, so a
                    // later launch does not retry it automatically.
                    if (preferences.getString("last_library_uri", null) == libraryUri.toString()) {
                        preferences.edit().remove("last_library_uri").apply()
                    }
                    Toast.makeText(this, "${error.message}", Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_SWITCH_SOURCE, true))
                    finish()
                }
            }
        }.start()
    }

    /**
     * A query that is blank after trimming shows every game; the button state is refreshed because
     * the selection may have been filtered out.
     */
    private fun rebuild() {
        rows.clear()
        val query = search.text?.toString().orEmpty().trim().lowercase()
        rows += allGames.filter { query.isEmpty() || it.searchText.contains(query) }
        count.text = "${allGames.size} 盘 · 当前显示 ${rows.size}"
        adapter.notifyDataSetChanged()
        updateManagementActions()
    }

    /**
     * Searches only the visible rows, so a selection hidden by the filter counts as no selection.
     */
    private fun selectedGame(): GameRow? = rows.find { it.id == selectedId }

    private fun updateManagementActions() {
        // Returns early if called before buildUi has assigned the buttons.
        if (!::moveUp.isInitialized) return
        val game = selectedGame()
        // Position in the full list, which is what a move swaps; -1 when nothing is selected.
        val index = game?.let { selected ->
            allGames.indexOfFirst { it.id == selected.id && it.file == selected.file }
        } ?: -1
        // Reordering is only allowed on the unfiltered list while no write is in progress
        val filtered = search.text?.isBlank() != true || libraryMutating
        moveUp.isEnabled = !filtered && index > 0
        // Down is allowed only for indices 0 through lastIndex - 1, e.g. with 5 games only indices
        // 0 to 3.
        moveDown.isEnabled = !filtered && index in 0 until allGames.lastIndex
        // Delete ignores the filter and needs only a visible selection and no write in progress.
        delete.isEnabled = game != null && !libraryMutating
        moveUp.alpha = if (moveUp.isEnabled) 1f else .35f
        moveDown.alpha = if (moveDown.isEnabled) 1f else .35f
        delete.alpha = if (delete.isEnabled) 1f else .35f
    }

    /**
     * Resolves the game document; on failure a toast is shown and the activity stays open.
     */
    private fun openGame(game: GameRow) {
        runCatching {
            CblDocumentStore.resolve(contentResolver, libraryUri, game.file)
        }.onSuccess { gameUri ->
            selectedId = game.id
            navigationPrefs().edit().putInt("selected_id", game.id).apply()
            getSharedPreferences("cbl_library", MODE_PRIVATE)
                .edit()
                .putString("last_library_uri", libraryUri.toString())
                .apply()
            // Returns both the library and the game URI, then closes.
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra(EXTRA_LIBRARY_URI, libraryUri.toString())
                    .putExtra(EXTRA_GAME_URI, gameUri.toString())
            )
            finish()
        }.onFailure {
            Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun moveGame(game: GameRow, direction: Int) {
        if (libraryMutating) return
        // Repeats the filter check because swapping full-list neighbours would not match what a
        // filtered list shows.
        if (search.text?.isNotBlank() == true) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }
        val source = allGames.indexOfFirst { it.id == game.id && it.file == game.file }
        val target = source + direction
        if (source < 0 || target !in allGames.indices) return

        // The scroll state is captured before the rebuild so the list can be put back where the
        // user was.
        val listPosition = list.firstVisiblePosition.coerceAtLeast(0)
        val listOffset = list.getChildAt(0)?.top ?: list.paddingTop
        libraryMutating = true
        updateManagementActions()
        Thread {
            val result = runCatching {
                // Round-tripping through a string produces an independent copy, so manifestJson is
                // untouched if the write fails.
                val manifest = JSONObject(manifestJson.toString())
                val games = manifest.getJSONArray("games")
                // The index from allGames is valid here because allGames mirrors the order of this
                // array.
                val moved = games.get(source)
                games.put(source, games.get(target))
                games.put(target, moved)
                writeManifest(manifest)
                manifest
            }
            runOnUiThread {
                // The flag is cleared before either branch so a failed write does not leave the
                // buttons locked.
                libraryMutating = false
                result.onSuccess { manifest ->
                    manifestJson = manifest
                    // The same swap is applied to the local list only after the manifest was
                    // written; on failure allGames keeps its old order.
                    Collections.swap(allGames, source, target)
                    rebuild()
                    val visibleIndex = rows.indexOfFirst { it.id == game.id && it.file == game.file }
                    if (visibleIndex >= 0) keepMovedSelectionVisible(visibleIndex, listPosition, listOffset)
                    // Sets the changed-library result without closing, so the caller learns of the
                    // change when the user leaves.
                    markLibraryChanged()
                }
                result.onFailure {
                    Toast.makeText(this, "${it.message}", Toast.LENGTH_LONG).show()
                }
                updateManagementActions()
            }
        }.start()
    }

    // Restores the previous scroll position, then nudges the list so the moved row stays on screen
    private fun keepMovedSelectionVisible(index: Int, previousPosition: Int, previousOffset: Int) {
        // Nothing to scroll when the filter leaves no rows.
        if (rows.isEmpty()) return
        val top = previousPosition.coerceIn(0, rows.lastIndex)
        // The first post runs after rebuild's layout; the nested post reads child views only after
        // the restored scroll has been laid out.
        list.post {
            list.setSelectionFromTop(top, previousOffset)
            list.post {
                // Child views are indexed relative to the first visible row, so null means the
                // moved row is off screen.
                val view = list.getChildAt(index - list.firstVisiblePosition)
                if (view == null) {
                    if (index < list.firstVisiblePosition) {
                        list.setSelectionFromTop(index, previousOffset)
                    } else {
                        // When the row is below the window the list advances one row toward it,
                        // capped at index, e.g. first visible 10 and index 25 gives 11.
                        list.setSelectionFromTop((list.firstVisiblePosition + 1).coerceAtMost(index), previousOffset)
                    }
                    return@post
                }
                when {
                    // A partly clipped row is scrolled by exactly its overflow beyond the padding,
                    // over 120 ms.
                    view.top < list.paddingTop -> list.smoothScrollBy(view.top - list.paddingTop, 120)
                    view.bottom > list.height - list.paddingBottom ->
                        list.smoothScrollBy(view.bottom - (list.height - list.paddingBottom), 120)
                }
            }
        }
    }

    private fun requestDeleteGame(game: GameRow) {
        if (libraryMutating) return
        // The game matched as open on the board cannot be deleted; a dialog asks the user to open
        // another game first.
        if (game.id == openedGameId) {
            AlertDialog.Builder(this).setYueJiaTitle("当前棋谱正在打开").setMessage("请先打开棋库中的另一盘棋谱，再删除这一盘。").setPositiveButton("", null).show()
            return
        }
        // Deletion proceeds only after the user confirms in this dialog.
        AlertDialog.Builder(this).setYueJiaTitle("")
            .setMessage("${game.title}”吗？\n\n该棋谱会从当前棋库和本地目录中删除，此操作无法撤销。")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ -> deleteGame(game) }
            .show()
    }

    private fun deleteGame(game: GameRow) {
        // Checked again because the dialog can be confirmed after another write has started.
        if (libraryMutating) return
        val source = allGames.indexOfFirst { it.id == game.id && it.file == game.file }
        if (source < 0) return
        libraryMutating = true
        updateManagementActions()
        Thread {
            val result = runCatching {
                val manifest = JSONObject(manifestJson.toString())
                val games = manifest.getJSONArray("games")
                // Removes the entry at the same index as in allGames and keeps "gameCount" equal
                // to the new array length.
                games.remove(source)
                manifest.put("gameCount", games.length())
                // The manifest is written first; if that throws, the game document is not touched
                // and nothing changes locally.
                writeManifest(manifest)
                // A false return or any exception from removing the document only yields
                // fileDeleted = false, not a failure.
                val fileDeleted = runCatching {
                    val gameUri = CblDocumentStore.resolve(contentResolver, libraryUri, game.file)
                    DocumentsContract.deleteDocument(contentResolver, gameUri)
                }.getOrDefault(false)
                DeleteResult(manifest, fileDeleted)
            }
            runOnUiThread {
                libraryMutating = false
                result.onSuccess { (manifest, fileDeleted) ->
                    manifestJson = manifest
                    allGames.removeAt(source)
                    if (selectedId == game.id) {
                        // Selects the game that moved into the removed slot, or the previous one
                        // when the last was removed, e.g. deleting index 4 of 5 selects index 3;
                        // an empty library gives -1.
                        selectedId = allGames.getOrNull(source.coerceAtMost(allGames.lastIndex))?.id ?: -1
                        navigationPrefs().edit().putInt("selected_id", selectedId).apply()
                    }
                    rebuild()
                    markLibraryChanged()
                    Toast.makeText(
                        this,
                        if (fileDeleted) "" else "已从棋库移除，但本地棋谱文件未能删除",
                        Toast.LENGTH_LONG
                    ).show()
                }
                result.onFailure {
                    Toast.makeText(this, "${it.message}", Toast.LENGTH_LONG).show()
                }
                updateManagementActions()
            }
        }.start()
    }

    private fun writeManifest(manifest: JSONObject) {
        // Writes the manifest indented by two spaces; a null stream throws, which the callers'
        // runCatching turns into a failure toast.
        contentResolver.openOutputStream(manifestUri, "")?.bufferedWriter()?.use {
            it.write(manifest.toString(2))
        } ?: error("")
    }

    private fun markLibraryChanged() {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_LIBRARY_URI, libraryUri.toString())
                .putExtra(EXTRA_LIBRARY_CHANGED, true)
        )
    }

    // Navigation state (selection, search, scroll) is stored per library
    private fun navigationPrefs(): SharedPreferences =
        getSharedPreferences(libraryUri.hashCode().toString(), MODE_PRIVATE)

    /**
     * Saves the search text, first visible position and its top offset, which loadLibrary reads
     * back to restore the list.
     */
    override fun onPause() {
        navigationPrefs().edit()
            .putString("search", search.text?.toString().orEmpty())
            .putInt("list_position", list.firstVisiblePosition.coerceAtLeast(0))
            .putInt("list_offset", list.getChildAt(0)?.top ?: 0)
            .apply()
        super.onPause()
    }

    /**
     * Intent extra keys shared with the activity that starts this screen and reads its result.
     */
    companion object {
        const val EXTRA_LIBRARY_URI = "cbl_library_uri"
        const val EXTRA_GAME_URI = "cbl_game_uri"
        const val EXTRA_CURRENT_GAME_FILE = "cbl_current_game_file"
        const val EXTRA_CURRENT_GAME_POSITION = "cbl_current_game_position"
        const val EXTRA_LIBRARY_CHANGED = "cbl_library_changed"
        const val EXTRA_SWITCH_SOURCE = "cbl_switch_source"
    }
}
