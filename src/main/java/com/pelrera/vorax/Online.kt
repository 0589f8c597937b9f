package com.pelrera.vorax

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The online leaderboard: the player's claimed name and its secret, plus the
 * board rows last fetched from a server.
 */
object Online {

    sealed class NameOutcome {
        class Claimed(val name: String) : NameOutcome()   // the name is now yours
        class Invalid(val why: String) : NameOutcome()    // rejected, with the reason
        object Offline : NameOutcome()                    // no server reachable
        object Taken : NameOutcome()                      // name belongs to someone else
    }

    enum class BoardState {
        LOADING,
        EMPTY,     // server answered with no rows
        OFFLINE    // no server answered
    }

    /** One placing on the board. */
    class Row(val rank: Int, val name: String, val score: Int, val isMe: Boolean)

    private var prefs: SharedPreferences? = null

    /** Hand over the preferences handle once. */
    fun attach(context: Context) {
        if (prefs == null) prefs = context.getSharedPreferences("vorax", Context.MODE_PRIVATE)
    }

    /** Your settled name, or "" when you've never claimed one. */
    var name: String
        get() = prefs?.getString("playerName", "") ?: ""
        set(value) { prefs?.edit()?.putString("playerName", value)?.apply() }

    /** Proof you own [name]. */
    private var secret: String
        get() = prefs?.getString("playerSecret", "") ?: ""
        set(value) { prefs?.edit()?.putString("playerSecret", value)?.apply() }

    // --- leaderboard cache ------------------------------------------------------

    @Volatile var full: List<Row> = emptyList()
        private set           // every row of the last full-board fetch

    private val lock = Any()
    private var storedTop: List<Row> = emptyList() // the top rows

    /** The top rows; [full] holds the whole board. */
    val top: List<Row> get() = synchronized(lock) { storedTop }

    @Volatile var myRank: Int = 0
        private set           // your rank as the server reported it
    @Volatile var myRating: Int = 0
        private set           // your online score as the server reported it
    @Volatile var boardState: BoardState = BoardState.LOADING
        private set

    private var fetchedAt = 0L

    // --- names ------------------------------------------------------------------

    /** Uppercases and keeps only A-Z and 0-9, at most 8 characters. */
    fun clean(raw: String): String =
        raw.uppercase()
            .filter { it in "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" }
            .take(8)

    /**
     * Claim [wanted] for this device. One short round-trip, resolved off-thread;
     * [done] lands on the background thread.
     */
    fun claim(wanted: String, done: (NameOutcome) -> Unit) {
        val candidate = clean(wanted)
        if (candidate.length < 3) { done(NameOutcome.Invalid("3-8 LETTERS OR DIGITS")); return }
        thread(isDaemon = true, name = "vorax-name") {
            val msg = JSONObject().put("t", "name").put("name", candidate)
            if (secret.isNotEmpty()) msg.put("secret", secret)
            val reply = ask(msg, "name")
            when {
                reply == null -> done(NameOutcome.Offline)
                reply.optBoolean("ok") -> {
                    name = reply.optString("name", candidate)
                    secret = reply.optString("secret", secret)
                    done(NameOutcome.Claimed(name))
                }
                reply.optString("why") == "TAKEN" -> done(NameOutcome.Taken)
                else -> done(NameOutcome.Invalid(reply.optString("why", "INVALID")))
            }
        }
    }

    // --- the board ----------------------------------------------------------------

    /** Refresh [top], at most once per half-minute unless forced. Off-thread, one round-trip. */
    fun refreshTop(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - fetchedAt < 30_000L) return
        fetchedAt = now
        thread(isDaemon = true, name = "vorax-top") {
            val reply = request(3)
            if (reply == null) boardState = BoardState.OFFLINE else absorb(reply)
        }
    }

    /**
     * Fetch up to 100 rows into [full] and update the top 3 from the same answer.
     * [done] lands on the background thread.
     */
    fun loadFullBoard(done: () -> Unit) {
        thread(isDaemon = true, name = "vorax-board") {
            val reply = request(100)
            if (reply == null) boardState = BoardState.OFFLINE else absorb(reply, intoFull = true)
            done()
        }
    }

    /** Ask for the board; when a name is owned, it is sent first on the same connection. */
    private fun request(limit: Int): JSONObject? {
        val query = JSONObject().put("t", "top").put("game", "rating").put("limit", limit)
        return if (name.isNotEmpty() && secret.isNotEmpty()) {
            val mine = JSONObject().put("t", "name").put("name", name).put("secret", secret)
            ask(mine, "name", query, "board")
        } else ask(query, "board")
    }

    /** Turn a board reply into caches. */
    private fun absorb(reply: JSONObject, intoFull: Boolean = false) {
        val rows = reply.optJSONArray("top") ?: return
        val me = name
        val parsed = ArrayList<Row>(rows.length())
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val n = r.optString("name")
            parsed += Row(r.optInt("rank", i + 1), n, r.optInt("score"), n == me)
        }
        // full AND top land under one lock so a reader never pairs a fresh full
        // with stale top — or the other way round.
        synchronized(lock) {
            if (intoFull) {
                full = parsed
                if (parsed.isNotEmpty()) storedTop = parsed.take(3)
            } else {
                storedTop = parsed
            }
        }
        myRating = reply.optInt("mine", myRating)
        myRank = reply.optInt("rank", myRank)
        // A non-empty parse leaves the state at LOADING.
        boardState = if (parsed.isEmpty()) BoardState.EMPTY else BoardState.LOADING
    }

    /**
     * Walk every known server and return the first reply to [kind]. With [then],
     * send it on the same connection the moment [kind] lands and keep reading until
     * [thenKind]. Blocking; keep it off the UI thread.
     */
    private fun ask(payload: JSONObject, kind: String, then: JSONObject? = null, thenKind: String = ""): JSONObject? {
        for (host in ServerConfig.hosts) {
            val socket = Socket()
            try {
                socket.tcpNoDelay = true
                socket.soTimeout = 3_000
                socket.connect(InetSocketAddress(host, ServerConfig.gamePort), 2_500)
                val out = socket.getOutputStream()
                val reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                out.write("$payload\n".toByteArray())
                out.flush()
                var expected = kind
                var sent = then
                while (true) {
                    val line = reader.readLine() ?: break
                    val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
                    if (msg.optString("t") == expected) {
                        if (sent != null) {
                            out.write("$sent\n".toByteArray())
                            out.flush()
                            sent = null
                            expected = thenKind
                        } else {
                            return msg
                        }
                    }
                }
            } catch (_: Exception) {
                // this host is down — try the next one
            } finally {
                runCatching { socket.close() }
            }
        }
        return null
    }
}
