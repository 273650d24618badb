/*
 * Reads a JSON event server over blocking HTTP GET requests and maps the replies into catalog,
 * event, game-page and game-detail objects. Callers usually take a period from catalog, list its
 * events, page through one event's games by cursor, then load one game or its neighbour as UBB
 * text. A period is a year and month, or a year ending in -00 for the whole year. Every request
 * goes through get, which reads the mutable BASE_URL each time.
 */
package com.sydatix.com.cloud

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

object EventChessClient {
    /** The event server's address; runs and tests point it elsewhere. */
    var BASE_URL = "https://api.example/qipu"
    const val LOCAL_GAME_COUNT = 166_393

    /**
     * Both counts fall back to 0 through optInt; a missing months array or month string throws
     * JSONException instead.
     */
    fun catalog(): EventCatalog {
        val json = get("/api/v1/catalog")
        val months = json.getJSONArray("months")
        return EventCatalog(
            totalCount = json.optInt("total_count"),
            months = List(months.length()) { index ->
                val month = months.getJSONObject(index)
                EventMonth(
                    value = month.getString("month"),
                    gameCount = month.optInt("game_count")
                )
            }
        )
    }

    fun events(month: String): List<ChessEvent> {
        // A -00 period asks for the whole year, so 2023-00 sends year=2023 while 2023-05 sends
        // month=2023-05.
        val filter = if (month.endsWith("-00")) {
            "year=${encode(month.substringBefore('-'))}"
        } else {
            "month=${encode(month)}"
        }
        val events = get("/api/v1/events?$filter").getJSONArray("events")
        return List(events.length()) { index ->
            val event = events.getJSONObject(index)
            ChessEvent(
                field = event.optString("filter_field", "event"),
                name = event.getString("name"),
                gameCount = event.optInt("game_count"),
                firstDate = event.optString("first_date"),
                lastDate = event.optString("last_date")
            )
        }
    }

    fun games(month: String, event: ChessEvent, cursor: Long? = null): RemoteGamePage {
        // Any field other than category is sent as event, so the query key is always one of those
        // two.
        val field = if (event.field == "category") "category" else "event"
        // The date window comes from the period; for example, 2024-02 gives 2024-02-01 to
        // 2024-02-29.
        val (from, to) = periodRange(month)
        val query = buildString {
            append("/api/v1/games?page_size=50&")
            append(field).append('=').append(encode(event.name))
            append("&date_from=").append(from)
            append("&date_to=").append(to)
            // The first page carries no cursor; later pages pass the nextCursor from the previous
            // page.
            if (cursor != null) append("&cursor=").append(cursor)
        }
        val json = get(query)
        val games = json.getJSONArray("games")
        // nextCursor is null both when the key is missing and when it is JSON null, and hasMore
        // defaults to false.
        return RemoteGamePage(
            games = List(games.length()) { index ->
                games.getJSONObject(index).let { game ->
                    RemoteChessGame(
                        id = game.getLong("id"),
                        title = game.optString("title").ifBlank { "未命名棋谱" },
                        redPlayer = game.optString("red_player"),
                        blackPlayer = game.optString("black_player"),
                        result = game.optString("result"),
                        date = game.optString("game_date").ifBlank { game.optString("date_text") },
                        moveCount = game.optInt("move_count")
                    )
                }
            },
            nextCursor = if (json.isNull("next_cursor")) null else json.optLong("next_cursor"),
            hasMore = json.optBoolean("has_more")
        )
    }

    fun game(id: Long): RemoteGameDetail {
        val json = get("/api/v1/games/$id")
        return RemoteGameDetail(
            id = json.getLong("id"),
            title = json.optString("title").ifBlank { "赛事棋谱" },
            ubb = json.getString("ubb_content")
        )
    }

    fun adjacent(id: Long, month: String, field: String, name: String, direction: Int): RemoteGameDetail? {
        // Whole-year periods go to the server as a bare year, so 2023-00 becomes 2023.
        val period = if (month.endsWith("-00")) month.substringBefore('-') else month
        val path = buildString {
            append("/api/v1/games/$id/adjacent?period=").append(encode(period))
            append("&field=").append(encode(field))
            append("&name=").append(encode(name))
            // Any direction that is not positive, zero included, asks for the previous game.
            append("&direction=").append(if (direction > 0) "next" else "previous")
        }
        // A missing or non-object game field means there is no neighbour that way, reported as
        // null.
        val row = get(path).optJSONObject("game") ?: return null
        return RemoteGameDetail(
            id = row.getLong("id"),
            title = row.optString("title").ifBlank { "赛事棋谱" },
            ubb = row.getString("ubb_content")
        )
    }

    /**
     * This works only for a real month, since a -00 period would make YearMonth.of throw;
     * periodRange checks for that first.
     */
    private fun monthEnd(month: String): String {
        val (year, value) = month.split('-').map(String::toInt)
        return "$month-${YearMonth.of(year, value).lengthOfMonth().toString().padStart(2, '0')}"
    }

    private fun periodRange(value: String): Pair<String, String> {
        if (!value.endsWith("-00")) return "$value-01" to monthEnd(value)
        val year = value.substringBefore('-').toInt()
        val today = LocalDate.now()
        // For the current year the range ends at today's date instead of December 31.
        return "$year-01-01" to if (year == today.year) today.toString() else "$year-12-31"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Each call opens a fresh connection with a 10 s connect timeout and a 20 s read timeout, and
     * any non-2xx reply becomes an IllegalStateException.
     */
    private fun get(path: String): JSONObject {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null and then leaves an empty
            // body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // The server's error field becomes the message when the body parses; an empty or
                // non-JSON body falls back to a message carrying the status code.
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "服务器返回 $status")
            }
            JSONObject(body)
        } finally {
            // This runs after the body is read or the exception is built, on both paths.
            connection.disconnect()
        }
    }
}
