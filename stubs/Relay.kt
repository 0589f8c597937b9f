/*
 * Stand-in relay: a plain replacement for the game's server, not a rebuild of it. In memory, on
 * this machine's loopback only, just enough for Online, MatchClient and RemoteConfig to run their
 * jobs: HTTP 7779 GET /config, and on TCP 7777 one JSON object a line for names, the board and
 * matches (see README). Its settings come from -D properties or from start().
 */
package stubs

import com.pelrera.vorax.Grid
import com.pelrera.vorax.RemoteConfig
import com.pelrera.vorax.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Relay private constructor(val settings: MutableMap<String, String>) {

    /** Connections accepted on the game port so far. */
    val accepted = AtomicInteger()

    private val secrets = HashMap<String, String>()     // name → secret
    private val ratings = HashMap<String, Int>()        // name → rating
    private val queues = HashMap<String, MutableList<Conn>>()  // room → waiting, first one's size

    companion object {
        val keys = listOf("multiplayer", "notice", "players", "minVersion", "storeUrl", "updateNotice")
        private var running: Relay? = null

        /** Starts the relay, or hands [settings] to the one already running in this JVM. */
        @Synchronized fun start(settings: Map<String, String> = emptyMap()): Relay {
            val given = keys.mapNotNull { k -> System.getProperty(k)?.let { k to it } }.toMap() + settings
            running?.let { it.settings.putAll(given); return it }
            return Relay(given.toMutableMap()).also { it.listen(); running = it }
        }
    }

    private class Conn(val socket: Socket) {
        var name = ""
        var size = 2
        @Volatile var turn: Pair<Int, Int>? = null
        @Volatile var gone = false
        fun send(m: JSONObject) = synchronized(this) {
            runCatching { socket.getOutputStream().apply { write("$m\n".toByteArray()); flush() } }
        }
    }

    private fun setting(key: String, default: String = "") = settings[key] ?: default

    private fun listen() {
        val loopback = InetAddress.getLoopbackAddress()
        HttpServer.create(InetSocketAddress(loopback, ServerConfig.httpPort), 0).apply {
            createContext("/config") { ex ->
                val body = JSONObject()
                    .put("multiplayer", setting("multiplayer", "true").toBoolean())
                    .put("notice", setting("notice"))
                    .put("players", setting("players", "2").toInt())
                    .put("minVersion", setting("minVersion"))
                    .put("storeUrl", setting("storeUrl"))
                    .put("updateNotice", setting("updateNotice"))
                    .toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val server = ServerSocket(ServerConfig.gamePort, 50, loopback)
        thread(isDaemon = true, name = "relay-accept") {
            while (true) {
                val c = Conn(server.accept())
                accepted.incrementAndGet()
                thread(isDaemon = true, name = "relay-conn") { serve(c) }
            }
        }
        // Queued players hear from the relay every 2 s, so their clients never go stale.
        thread(isDaemon = true, name = "relay-lobby") {
            while (true) {
                Thread.sleep(2000)
                synchronized(queues) { queues.values.forEach(::lobby) }
            }
        }
    }

    private fun serve(c: Conn) {
        try {
            val reader = c.socket.getInputStream().bufferedReader()
            while (true) {
                val line = reader.readLine() ?: break
                val m = runCatching { JSONObject(line) }.getOrNull() ?: continue
                when (m.optString("t")) {
                    "name" -> c.send(claim(c, m.optString("name"), m.optString("secret")))
                    "top" -> c.send(board(c.name, m.optInt("limit", 10)))
                    "hello" -> c.name = m.optString("name")
                    "queue" -> enqueue(c, m)
                    "dir" -> c.turn = m.optInt("dx") to m.optInt("dy")
                    "score" -> if (c.name.isNotEmpty()) synchronized(ratings) { ratings.merge(c.name, m.optInt("score"), Int::plus) }
                }
            }
        } catch (_: IOException) {
        }
        c.gone = true
        synchronized(queues) { queues.values.forEach { q -> if (q.remove(c)) lobby(q) } }
        runCatching { c.socket.close() }
    }

    private fun claim(c: Conn, name: String, secret: String): JSONObject {
        val reply = JSONObject().put("t", "name")
        if (!name.matches(Regex("[A-Z0-9]{3,8}"))) return reply.put("ok", false).put("why", "3-8 LETTERS OR DIGITS")
        synchronized(secrets) {
            val owned = secrets[name]
            if (owned != null && owned != secret) return reply.put("ok", false).put("why", "TAKEN")
            val key = owned ?: UUID.randomUUID().toString().also { secrets[name] = it }
            c.name = name
            return reply.put("ok", true).put("name", name).put("secret", key)
        }
    }

    private fun board(me: String, limit: Int): JSONObject {
        val sorted = synchronized(ratings) { ratings.entries.sortedByDescending { it.value }.map { it.key to it.value } }
        val top = JSONArray()
        sorted.take(limit).forEachIndexed { k, (name, score) ->
            top.put(JSONObject().put("rank", k + 1).put("name", name).put("score", score))
        }
        val rank = sorted.indexOfFirst { it.first == me } + 1
        return JSONObject().put("t", "board").put("top", top)
            .put("mine", if (rank > 0) sorted[rank - 1].second else 0).put("rank", rank)
    }

    private fun enqueue(c: Conn, m: JSONObject) {
        if (!setting("multiplayer", "true").toBoolean()) {
            c.send(JSONObject().put("t", "closed").put("why", setting("notice").ifEmpty { "MULTIPLAYER OFFLINE" }))
            return
        }
        if (RemoteConfig.isOlder(m.optString("v"), setting("minVersion"))) {
            c.send(JSONObject().put("t", "outdated").put("min", setting("minVersion")))
            return
        }
        c.size = m.optInt("players", 2).coerceIn(2, 4)
        synchronized(queues) {
            val room = m.optString("room")
            val q = queues.getOrPut(room) { mutableListOf() }
            q += c
            if (q.size < q[0].size) return lobby(q)
            queues.remove(room)
            val players = q.toList()
            thread(isDaemon = true, name = "relay-match") { Match(players).run() }
        }
    }

    private fun lobby(q: List<Conn>) {
        if (q.isEmpty()) return
        val total = queues.values.sumOf { it.size }
        for (c in q) c.send(JSONObject().put("t", "lobby").put("waiting", q.size).put("need", q[0].size).put("total", total))
    }

    /** A runner of a match round; timers are in seconds. */
    private class Seat(val id: Int, val conn: Conn, var x: Int, var y: Int) {
        var dx = 0
        var dy = 1
        var alive = !conn.gone
        var gained = 0
        var bo = 0f
        var bs = 0
        var sh = 0f
        var sl = 0f
        val trail = ArrayList<Int>()
    }

    /** Rounds on a 32x32 grid, a cell a tick at 8 ticks a second; two round wins take the match. */
    private inner class Match(val conns: List<Conn>) {
        val wins = IntArray(conns.size + 1)
        val target = 0.5

        fun broadcast(m: JSONObject) = conns.forEach { if (!it.gone) it.send(m) }

        fun run() {
            conns.forEachIndexed { k, c -> c.send(JSONObject().put("t", "start").put("you", k + 1)) }
            var round = 0
            while (conns.any { !it.gone }) {
                val winner = round(++round)
                if (winner > 0) wins[winner]++
                if (winner > 0 && wins[winner] >= 2) {
                    broadcast(JSONObject().put("t", "matchover").put("winner", winner).put("wins", JSONArray(wins)))
                    return
                }
                broadcast(JSONObject().put("t", "roundover").put("winner", winner).put("next", 3).put("wins", JSONArray(wins)))
                Thread.sleep(3000)
            }
        }

        /** Plays one round and returns its winner, 0 for none. */
        fun round(number: Int): Int {
            val g = Grid(32, 32)
            val starts = listOf(8 to 6, 23 to 20, 23 to 6, 8 to 20)
            val seats = conns.mapIndexed { k, c -> Seat(k + 1, c, starts[k].first, starts[k].second) }
            seats.forEach { g.stamp(it.id, it.x, it.y, 1) }
            conns.forEach { it.turn = null }
            broadcast(JSONObject().put("t", "round").put("round", number).put("cols", g.cols).put("rows", g.rows)
                .put("wins", JSONArray(wins)).put("target", target))
            val pickups = ArrayList<Pair<Int, Int>>()
            var sent = ByteArray(g.cellCount)
            var tick = 0
            while (true) {
                tick++
                val go = ((24 - tick + 8) / 8).coerceAtLeast(0)
                if (go == 0) step(g, seats, pickups, tick)
                val cells = JSONArray()
                for (i in 0 until g.cellCount) {
                    val o = g.owner[i]
                    if (o != sent[i] || (go > 0 && o.toInt() != 0)) cells.put(i).put(o.toInt())
                }
                sent = g.owner.copyOf()
                val runners = JSONArray()
                for (s in seats) runners.put(JSONObject().put("i", s.id).put("x", s.x).put("y", s.y).put("p", 0)
                    .put("dx", s.dx).put("dy", s.dy).put("a", if (s.alive) 1 else 0).put("mv", if (go == 0 && s.alive) 1 else 0)
                    .put("g", s.gained).put("bo", s.bo).put("bs", s.bs).put("sh", s.sh).put("sl", s.sl).put("tl", JSONArray(s.trail)))
                val pk = JSONArray()
                pickups.forEach { (c, k) -> pk.put(c).put(k) }
                broadcast(JSONObject().put("t", "snap").put("clock", tick).put("go", go).put("runners", runners)
                    .put("cells", cells).put("pk", pk))
                val alive = seats.filter { it.alive }
                seats.firstOrNull { g.count(it.id) >= target * g.cellCount }?.let { return it.id }
                if (alive.size <= 1) return alive.firstOrNull()?.id ?: 0
                Thread.sleep(125)
            }
        }

        fun step(g: Grid, seats: List<Seat>, pickups: MutableList<Pair<Int, Int>>, tick: Int) {
            if (tick % 32 == 0 && pickups.size < 2) g.randomNeutralCell(2)?.let { (x, y) -> pickups += g.index(x, y) to (0..3).random() }
            for (s in seats) {
                if (!s.alive) continue
                if (s.conn.gone) { down(g, s, null, "OUSTED"); continue }
                s.conn.turn?.let { (dx, dy) ->
                    if (abs(dx) + abs(dy) == 1 && (dx != -s.dx || dy != -s.dy)) { s.dx = dx; s.dy = dy }
                    s.conn.turn = null
                }
                s.bo = (s.bo - 0.125f).coerceAtLeast(0f); if (s.bo == 0f) s.bs = 0
                s.sh = (s.sh - 0.125f).coerceAtLeast(0f)
                s.sl = (s.sl - 0.125f).coerceAtLeast(0f)
                s.x += s.dx
                s.y += s.dy
                if (!g.inside(s.x, s.y)) { down(g, s, null, "WALL"); continue }
                val i = g.index(s.x, s.y)
                val line = g.trail[i].toInt()
                if (line == s.id) { down(g, s, null, "OWN"); continue }
                if (line != 0) seats.firstOrNull { it.id == line && it.alive }?.let { down(g, it, s, "CUT") }
                pickups.firstOrNull { it.first == i }?.let { (c, k) ->
                    pickups.remove(c to k)
                    when (k) {
                        0 -> { s.bo = 5f; s.bs = minOf(s.bs + 1, 3) }
                        1 -> s.sh = 6f
                        2 -> s.sl = 4f
                    }
                    broadcast(JSONObject().put("t", "grab").put("i", s.id).put("c", c).put("k", k))
                }
                if (g.owner[i].toInt() != s.id) {
                    g.markTrail(s.id, s.x, s.y)
                    s.trail += i
                } else if (s.trail.isNotEmpty()) {
                    s.gained += g.claim(s.id, s.trail)
                    s.trail.clear()
                    for (o in seats) if (o !== s && o.alive && g.count(o.id) == 0) down(g, o, s, "OUSTED")
                }
            }
        }

        fun down(g: Grid, v: Seat, by: Seat?, why: String) {
            v.alive = false
            if (by != null) {
                g.wipeTrail(v.id)
                g.convert(g.owner.indices.filter { g.owner[it].toInt() == v.id }, by.id)
            } else {
                g.erase(v.id)
            }
            v.trail.clear()
            broadcast(JSONObject().put("t", "down").put("i", v.id).put("by", by?.id ?: 0).put("why", why))
        }
    }
}

/** Runs the relay alone until stopped. */
fun main() {
    Relay.start()
    println("relay: TCP ${ServerConfig.gamePort}, HTTP ${ServerConfig.httpPort} on 127.0.0.1")
    Thread.currentThread().join()
}
