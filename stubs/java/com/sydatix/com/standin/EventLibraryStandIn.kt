/*
 * Stand-in for the event library part of the app's server (EventChessClient): catalog, events by
 * month or year, games by event or category in a date range with cursor paging (pages capped at
 * PAGE_CAP), and a game's UBB, over a small set of games written for this project.
 */
package com.sydatix.com.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

private const val PAGE_CAP = 5

private class EventGame(
    val id: Long, val event: String, val category: String, val date: String,
    val red: String, val black: String, val result: String, val moves: String
) {
    val title get() = "$event：$red 对 $black"
    val ubb get() = "[DhtmlXQ][DhtmlXQ_title]$title[/DhtmlXQ_title][DhtmlXQ_event]$event[/DhtmlXQ_event]" +
        "[DhtmlXQ_date]$date[/DhtmlXQ_date][DhtmlXQ_red]$red[/DhtmlXQ_red][DhtmlXQ_black]$black[/DhtmlXQ_black]" +
        "[DhtmlXQ_result]$result[/DhtmlXQ_result][DhtmlXQ_movelist]$moves[/DhtmlXQ_movelist][/DhtmlXQ]"
}

// 中炮对屏风马, 仙人指路, 飞相局 (opening moves only).
private const val CENTRAL_CANNON = "77477062796780708979"
private const val PAWN_OPENING = "2625636479677062"
private const val ELEPHANT_OPENING = "694772427967"

private val games = listOf(
    EventGame(1, "2024象棋名人邀请赛", "个人赛", "2024-03-09", "张明", "李强", "红胜", CENTRAL_CANNON),
    EventGame(2, "2024象棋名人邀请赛", "个人赛", "2024-03-10", "王磊", "赵刚", "和棋", ELEPHANT_OPENING),
    EventGame(3, "2024象棋团体联赛", "团体赛", "2024-04-06", "陈东", "刘洋", "黑胜", PAWN_OPENING),
    EventGame(4, "2024象棋团体联赛", "团体赛", "2024-04-06", "张明", "王磊", "红胜", CENTRAL_CANNON),
    EventGame(5, "2024象棋团体联赛", "团体赛", "2024-04-13", "李强", "陈东", "和棋", ELEPHANT_OPENING),
    EventGame(6, "2024象棋团体联赛", "团体赛", "2024-04-13", "赵刚", "刘洋", "红胜", PAWN_OPENING),
    EventGame(7, "2024象棋团体联赛", "团体赛", "2024-04-20", "刘洋", "张明", "黑胜", CENTRAL_CANNON),
    EventGame(8, "2024象棋团体联赛", "团体赛", "2024-04-20", "王磊", "李强", "红胜", ELEPHANT_OPENING),
    EventGame(9, "2024象棋团体联赛", "团体赛", "2024-04-27", "陈东", "赵刚", "和棋", PAWN_OPENING),
    EventGame(10, "2024城市象棋公开赛", "个人赛", "2024-04-28", "李强", "刘洋", "红胜", CENTRAL_CANNON)
)

/** Registers the event library endpoints on the server stand-in. */
fun registerEventLibrary(server: HttpServer) {
    server.createContext("/api/v1/catalog") { exchange ->
        val months = games.groupBy { it.date.take(7) }.toSortedMap(reverseOrder()).map { (month, list) ->
            JSONObject().put("month", month).put("game_count", list.size)
        }
        AppServerStandIn.sendJson(exchange, 200, JSONObject().put("total_count", games.size).put("months", JSONArray(months)))
    }
    server.createContext("/api/v1/events") { exchange ->
        val query = queryOf(exchange)
        val prefix = query["month"]?.let { "$it-" } ?: query["year"]?.let { "$it-" }
            ?: return@createContext AppServerStandIn.sendError(exchange, 400, "缺少 month 或 year")
        val events = games.filter { it.date.startsWith(prefix) }.groupBy { it.event }.map { (name, list) ->
            JSONObject().put("filter_field", "event").put("name", name).put("game_count", list.size)
                .put("first_date", list.minOf { it.date }).put("last_date", list.maxOf { it.date })
        }
        AppServerStandIn.sendJson(exchange, 200, JSONObject().put("events", JSONArray(events)))
    }
    server.createContext("/api/v1/games") { exchange ->
        val id = exchange.requestURI.path.removePrefix("/api/v1/games").trim('/')
        if (id.isNotEmpty()) {
            val game = games.firstOrNull { it.id.toString() == id }
                ?: return@createContext AppServerStandIn.sendError(exchange, 404, "棋谱不存在")
            return@createContext AppServerStandIn.sendJson(
                exchange, 200, JSONObject().put("id", game.id).put("title", game.title).put("ubb_content", game.ubb)
            )
        }
        val query = queryOf(exchange)
        val pageSize = (query["page_size"]?.toIntOrNull() ?: 50).coerceIn(1, PAGE_CAP)
        val cursor = query["cursor"]?.toLongOrNull() ?: 0L
        val matching = games.filter { game ->
            (query["event"]?.let { it == game.event } ?: true) &&
                (query["category"]?.let { it == game.category } ?: true) &&
                game.date >= query["date_from"].orEmpty() && game.date <= (query["date_to"] ?: "9999") &&
                game.id > cursor
        }
        val page = matching.take(pageSize)
        val hasMore = matching.size > page.size
        AppServerStandIn.sendJson(exchange, 200, JSONObject()
            .put("games", JSONArray(page.map {
                JSONObject().put("id", it.id).put("title", it.title).put("red_player", it.red)
                    .put("black_player", it.black).put("result", it.result).put("game_date", it.date)
                    .put("move_count", it.moves.length / 4)
            }))
            .put("next_cursor", if (hasMore) page.last().id else JSONObject.NULL)
            .put("has_more", hasMore))
    }
}

private fun queryOf(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
