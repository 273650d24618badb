package com.sydatix.com.ui

import android.content.Context
import org.json.JSONObject

/**
 * The built-in library ships in assets: builtin/index.json lists the games (id, title, category,
 * collection, red, black, event) and each game is builtin/games/<id>.ubb in DhtmlXQ form.
 */
object BuiltinChessLibrary {
    private const val INDEX = "builtin/index.json"

    fun loadIndex(context: Context): BuiltinChessIndex {
        val json = JSONObject(context.assets.open(INDEX).use { it.readBytes().toString(Charsets.UTF_8) })
        val source = json.getJSONArray("games")
        val games = List(source.length()) { index ->
            source.getJSONObject(index).let {
                BuiltinChessEntry(
                    id = it.getString("id"),
                    title = it.getString("title"),
                    category = it.getString("category"),
                    collection = it.optString("collection"),
                    red = it.optString("red"),
                    black = it.optString("black"),
                    event = it.optString("event")
                )
            }
        }
        // Every folder a game lies in, with its ancestors, in first-seen order.
        val folders = games.flatMap { game -> (1..game.folderPath.size).map { game.folderPath.take(it) } }.distinct()
        return BuiltinChessIndex(games, folders)
    }

    /** The UBB text of a game of the index. */
    fun loadGame(context: Context, id: String): String =
        context.assets.open("builtin/games/$id.ubb").use { it.readBytes().toString(Charsets.UTF_8) }
}
