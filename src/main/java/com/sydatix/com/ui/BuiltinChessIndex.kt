/*
 * Indexes built-in games by folder path, mapping each exact folder to its games, each parent
 * folder to its child folders, and each folder to a game count that includes subfolders.
 */
package com.sydatix.com.ui

class BuiltinChessIndex(
    val games: List<BuiltinChessEntry>,
    val folders: List<List<String>>
) {
    val gamesByFolder: Map<List<String>, List<BuiltinChessEntry>> = games.groupBy { it.folderPath }
    /**
     * Each folder is grouped under its path minus the last segment, so top-level folders fall
     * under the empty list.
     */
    val childrenByFolder: Map<List<String>, List<List<String>>> = folders
        .filter { it.isNotEmpty() }
        .groupBy { it.dropLast(1) }
    val countsByFolder: Map<List<String>, Int> = buildMap {
        games.forEach { game ->
            for (depth in 1..game.folderPath.size) {
                val folder = game.folderPath.take(depth)
                put(folder, (get(folder) ?: 0) + 1)
            }
        }
    }
}
