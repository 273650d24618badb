/*
 * Holds metadata for one built-in game and derives a lowercase search string and a folder path
 * from it.
 */
package com.sydatix.com.ui

data class BuiltinChessEntry(
    val id: String,
    val title: String,
    val category: String,
    val collection: String,
    val red: String,
    val black: String,
    val event: String
) {
    val searchText: String = listOf(title, category, collection, red, black, event).joinToString(" ").lowercase()
    /**
     * For example, category "A" with collection "B / C" gives the path [A, B, C], and blank
     * segments are dropped.
     */
    val folderPath: List<String> = listOf(category) + collection.split(" / ").filter { it.isNotBlank() }
}
