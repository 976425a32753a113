/*
 * Answers Supabase auth and PostgREST calls from in-memory maps under one lock; its tokens are
 * random strings, not the JWTs real Supabase issues, and no access token ever expires here,
 * whatever expires_in says.
 */
package com.zenvaria.tv.standin

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the cloud account's Supabase project: the auth API (/auth/v1: sign-up, password and
 * refresh-token grants, user, logout; accounts it creates, passwords it checks, tokens it issues and
 * checks) and the REST API (/rest/v1/<table>: rows kept in memory, eq./in. filters, order, limit,
 * offset, insert and upsert, patch, delete), and the device pairing functions (/rest/v1/rpc/
 * create_device_pairing, poll_device_pairing; a code waits until [approvePairing] or a signed-in
 * approve_device_pairing call hands the account's new session over, and expires after its time).
 */
class SupabaseStandIn : StandInServer() {
    private class Account(val id: String, val email: String, val password: String)

    private val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()

    private class Pairing(val deviceCode: String, val userCode: String, val expiresAt: Long, var accountId: String? = null)
    private val pairings = mutableListOf<Pairing>()

    /** Approves the pairing showing [userCode] for the account [email], as that signed-in user does. */
    @Synchronized
    fun approvePairing(userCode: String, email: String): Boolean {
        val account = accounts[email.lowercase()] ?: return false
        val pairing = pairings.firstOrNull { it.userCode == userCode && it.expiresAt > System.currentTimeMillis() } ?: return false
        pairing.accountId = account.id
        return true
    }

    /** The user code of the last pairing a device asked for. */
    @Synchronized
    fun lastPairingCode(): String? = pairings.lastOrNull()?.userCode

    private fun pairingRpc(request: Request): Response {
        val body = request.body.ifBlank { "{}" }.let { JSONObject(it) }
        return when (request.path.removePrefix("/rest/v1/rpc/")) {
            "create_device_pairing" -> {
                val pairing = Pairing(UUID.randomUUID().toString(), (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString(""), System.currentTimeMillis() + 600_000)
                pairings += pairing
                json(JSONObject().put("device_code", pairing.deviceCode).put("user_code", pairing.userCode)
                    .put("verification_url", "$url/pair").put("expires_in", 600).put("interval", 2).toString())
            }
            "poll_device_pairing" -> {
                val pairing = pairings.firstOrNull { it.deviceCode == body.optString("p_device_code") }
                val accountId = pairing?.accountId
                when {
                    pairing == null || pairing.expiresAt <= System.currentTimeMillis() -> json("""{"status":"expired"}""")
                    accountId == null -> json("""{"status":"pending"}""")
                    else -> {
                        pairings.remove(pairing)
                        json(session(accounts.values.first { it.id == accountId }).put("status", "approved").toString())
                    }
                }
            }
            "approve_device_pairing" -> {
                val account = userOf(request) ?: return authError(401, "bad_jwt", "invalid JWT")
                if (approvePairing(body.optString("p_user_code"), account.email)) json("""{"status":"approved"}""")
                else json("""{"message":"Unknown or expired code"}""", 404)
            }
            else -> notFound()
        }
    }

    /** An account the stand-in holds from the start. */
    @Synchronized
    fun addAccount(email: String, password: String): String =
        accounts.getOrPut(email.lowercase()) { Account(UUID.randomUUID().toString(), email.lowercase(), password) }.id

    @Synchronized
    override fun handle(request: Request): Response = when {
        request.path == "/auth/v1/signup" && request.method == "POST" -> signUp(JSONObject(request.body))
        request.path == "/auth/v1/token" && request.query["grant_type"] == "password" -> passwordGrant(JSONObject(request.body))
        request.path == "/auth/v1/token" && request.query["grant_type"] == "refresh_token" -> refreshGrant(JSONObject(request.body))
        request.path == "/auth/v1/user" -> userOf(request)?.let { json(userJson(it).toString()) } ?: authError(401, "bad_jwt", "invalid JWT")
        request.path == "/auth/v1/logout" -> {
            bearer(request)?.let { token -> accessTokens.remove(token)?.let { id -> refreshTokens.values.removeAll { it == id } } }
            Response(204, "")
        }
        request.path.startsWith("/rest/v1/rpc/") -> pairingRpc(request)
        // Without a signed-in user's token every REST call gets 401, where real Supabase runs it
        // as the anon role; no row-level policies apply here.
        request.path.startsWith("/rest/v1/") -> if (userOf(request) == null) authError(401, "bad_jwt", "invalid JWT") else rest(request)
        else -> notFound()
    }

    private fun signUp(body: JSONObject): Response {
        val email = body.optString("email").lowercase()
        if (email.isBlank() || body.optString("password").length < 6) {
            return authError(422, "weak_password", "Password should be at least 6 characters.")
        }
        if (accounts.containsKey(email)) return authError(422, "user_already_exists", "User already registered")
        addAccount(email, body.getString("password"))
        return json(session(accounts.getValue(email)).toString())
    }

    private fun passwordGrant(body: JSONObject): Response {
        val account = accounts[body.optString("email").lowercase()]
        if (account == null || account.password != body.optString("password")) {
            return authError(400, "invalid_credentials", "Invalid login credentials")
        }
        return json(session(account).toString())
    }

    private fun refreshGrant(body: JSONObject): Response {
        val id = refreshTokens[body.optString("refresh_token")]
            ?: return authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        // The same refresh token is handed back, while real Supabase rotates it and issues a new
        // one by default.
        return json(session(accounts.values.first { it.id == id }, body.getString("refresh_token")).toString())
    }

    private fun session(account: Account, refreshToken: String = UUID.randomUUID().toString()): JSONObject {
        val access = "at-" + UUID.randomUUID()
        accessTokens[access] = account.id
        refreshTokens[refreshToken] = account.id
        return JSONObject()
            .put("access_token", access).put("token_type", "bearer").put("expires_in", 3600)
            .put("expires_at", System.currentTimeMillis() / 1000 + 3600)
            .put("refresh_token", refreshToken).put("user", userJson(account))
    }

    private fun userJson(account: Account) = JSONObject()
        .put("id", account.id).put("aud", "authenticated").put("role", "authenticated").put("email", account.email)
        .put("app_metadata", JSONObject().put("provider", "email")).put("user_metadata", JSONObject())
        .put("created_at", "2026-01-01T00:00:00Z").put("updated_at", "2026-01-01T00:00:00Z")

    private fun bearer(request: Request) = request.headers["authorization"]?.removePrefix("Bearer ")?.trim()

    private fun userOf(request: Request): Account? {
        val id = accessTokens[bearer(request)] ?: return null
        return accounts.values.firstOrNull { it.id == id }
    }

    private fun authError(status: Int, code: String, message: String) = json(
        JSONObject().put("code", status).put("error_code", code).put("msg", message).toString(), status,
    )

    // --- REST (PostgREST) ---

    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

    private fun rest(request: Request): Response {
        // Unknown tables are made on first use, where PostgREST answers 404; select is ignored, so
        // every column comes back.
        val rows = tables.getOrPut(request.path.removePrefix("/rest/v1/")) { mutableListOf() }
        val filters = request.query.filterKeys { it !in reserved }
        val matching = rows.filter { row -> filters.all { (column, filter) -> matches(row, column, filter) } }
        return when (request.method) {
            "GET" -> json(JSONArray(page(order(matching, request.query["order"]), request.query)).toString())
            "POST" -> {
                // Writes always return the rows, which real PostgREST does only with Prefer:
                // return=representation; a plain POST here also adds a row whose key already
                // exists, which a real unique constraint refuses with 409.
                val upsert = request.headers["prefer"].orEmpty().contains("resolution=merge-duplicates")
                val keys = request.query["on_conflict"]?.split(',') ?: listOf("id")
                val written = bodyRows(request.body).map { row ->
                    val existing = if (upsert) rows.firstOrNull { old -> keys.all { old.opt(it)?.toString() == row.opt(it)?.toString() } } else null
                    if (existing != null) { row.keys().forEach { existing.put(it, row.get(it)) }; existing } else row.also { rows.add(it) }
                }
                json(JSONArray(written).toString(), 201)
            }
            "PATCH" -> {
                val patch = JSONObject(request.body)
                matching.forEach { row -> patch.keys().forEach { row.put(it, patch.get(it)) } }
                json(JSONArray(matching).toString())
            }
            "DELETE" -> { rows.removeAll(matching.toSet()); json(JSONArray(matching).toString()) }
            else -> notFound()
        }
    }

    private fun bodyRows(body: String): List<JSONObject> =
        if (body.trimStart().startsWith("[")) JSONArray(body).let { a -> List(a.length()) { a.getJSONObject(it) } } else listOf(JSONObject(body))

    /**
     * Operators other than eq, neq, in and is.null (gt, like, not and so on) match every row here
     * instead of filtering as in PostgREST.
     */
    private fun matches(row: JSONObject, column: String, filter: String): Boolean {
        val value = row.opt(column)?.takeIf { it != JSONObject.NULL }?.toString()
        return when {
            filter.startsWith("eq.") -> value == filter.removePrefix("eq.")
            filter.startsWith("neq.") -> value != filter.removePrefix("neq.")
            filter.startsWith("in.(") -> value in filter.removePrefix("in.(").removeSuffix(")").split(',').map { it.trim('"') }
            filter == "is.null" -> value == null
            else -> true
        }
    }

    private fun order(rows: List<JSONObject>, order: String?): List<JSONObject> {
        if (order.isNullOrBlank()) return rows
        val parts = order.split('.')
        // Sorts one column by its text, so 10 comes before 9; PostgREST sorts by the column's
        // type.
        val sorted = rows.sortedBy { it.opt(parts[0])?.toString().orEmpty() }
        return if (parts.getOrNull(1) == "desc") sorted.reversed() else sorted
    }

    private fun page(rows: List<JSONObject>, query: Map<String, String>): List<JSONObject> {
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        return rows.drop(offset).take(limit)
    }
}
