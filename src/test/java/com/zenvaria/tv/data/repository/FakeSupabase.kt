/*
 * Serves PostgREST-shaped requests under /rest/v1/<table> from in-memory row lists. GET filters by
 * eq. and in. parameters, then applies order, then offset and limit. POST upserts rows on the
 * table's key columns, and DELETE removes the matching rows and counts the call in deletes. handle
 * is synchronized, so changes made through it are serialized on the instance lock.
 */
package com.zenvaria.tv.data.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zenvaria.tv.standin.StandInServer

/**
 * In-test PostgREST fake for the Trakt sync tests: rows per table, eq./in. filters, order, limit,
 * offset, upsert on each table's key columns, delete; counts delete requests per table.
 */
class FakeSupabase : StandInServer() {
    /**
     * These are the upsert key columns. A table not listed gets an empty key, and because all over
     * no columns is true, every POST to such a table drops all its existing rows before adding the
     * new ones.
     */
    private val keys = mapOf(
        "watched_episodes" to listOf("user_id", "profile_id", "show_tmdb_id", "season_number", "episode_number"),
        "watched_movies" to listOf("user_id", "profile_id", "tmdb_id"),
        "watch_history" to listOf("user_id", "profile_id", "media_type", "show_tmdb_id", "season", "episode"),
        "sync_state" to listOf("user_id", "profile_id"),
    )
    private val gson = Gson()
    val tables = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    val deletes = mutableMapOf<String, Int>()
    /**
     * Ids are assigned only to watch_history rows posted without one, giving h1, then h2, and so
     * on.
     */
    private var nextId = 1

    /**
     * The list is created on first touch, so a GET on an unknown table returns an empty JSON
     * array.
     */
    fun rows(table: String) = tables.getOrPut(table) { mutableListOf() }

    /**
     * Gson reads JSON numbers in a map as Double, so whole numbers are printed without a fraction:
     * 7201.0 becomes "7201" and matches query text, while 42.5 stays "42.5".
     */
    private fun text(value: Any?): String? = when (value) {
        null -> null
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    /**
     * Control parameters are skipped. Any other parameter that is neither eq. nor in.( matches
     * every row. Values are compared as text: "in.(1,2)" splits into "1" and "2", and a null
     * column never matches a filter.
     */
    private fun matches(row: Map<String, Any?>, query: Map<String, String>) = query.filterKeys { it !in setOf("order", "limit", "offset", "select") }
        .all { (column, filter) ->
            val value = text(row[column])
            when {
                filter.startsWith("eq.") -> value == filter.removePrefix("eq.")
                filter.startsWith("in.(") -> value in filter.removePrefix("in.(").removeSuffix(")").split(',')
                else -> true
            }
        }

    @Synchronized
    override fun handle(request: Request): Response {
        val table = request.path.removePrefix("/rest/v1/")
        val rows = rows(table)
        return when (request.method) {
            "GET" -> {
                var result = rows.filter { matches(it, request.query) }
                // The order parameter is column.direction. Sorting compares text, so "10" comes
                // before "9" and nulls, read as "", come first. Only "desc" reverses the result.
                request.query["order"]?.split('.')?.let { (column, direction) ->
                    result = result.sortedBy { text(it[column]).orEmpty() }.let { if (direction == "desc") it.reversed() else it }
                }
                // Offset is applied before limit; a missing offset skips nothing and a missing
                // limit keeps everything.
                result = result.drop(request.query["offset"]?.toInt() ?: 0).take(request.query["limit"]?.toInt() ?: Int.MAX_VALUE)
                json(gson.toJson(result))
            }
            "POST" -> {
                val element = JsonParser.parseString(request.body)
                // Both a single object and an array of rows are accepted.
                val incoming = if (element.isJsonArray) element.asJsonArray.toList() else listOf(element)
                incoming.forEach { item ->
                    @Suppress("UNCHECKED_CAST")
                    val row = gson.fromJson(item, MutableMap::class.java) as MutableMap<String, Any?>
                    val key = keys[table].orEmpty()
                    // Rows equal to the new one on every key column, compared as text, are removed
                    // first, so a repeated POST replaces the row instead of duplicating it.
                    rows.removeAll { old -> key.all { text(old[it]) == text(row[it]) } }
                    if (row["id"] == null && table == "watch_history") row["id"] = "h${nextId++}"
                    rows += row
                }
                Response(201, "")
            }
            "DELETE" -> {
                // The count goes up before any removal, so a DELETE that matches nothing still
                // counts, and a DELETE with no filters empties the table.
                deletes[table] = (deletes[table] ?: 0) + 1
                rows.removeAll { matches(it, request.query) }
                Response(204, "")
            }
            else -> notFound()
        }
    }
}
