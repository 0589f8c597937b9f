package com.pelrera.vorax

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Match client for server-run matches over a TCP line protocol (one JSON object per line).
 *
 * A network thread reads and decodes server messages; a separate writer thread sends
 * queued outbound frames. State shared with the UI is guarded by [lock] or volatile.
 */
class MatchClient(
    private val playerName: String,
    private val wantPlayers: Int = 2,
    /** Room tag sent with the queue request; empty by default. */
    private val room: String = "",
) {
    sealed class Stage {
        object Connecting : Stage()
        data class Queued(val waiting: Int, val need: Int, val total: Int) : Stage()
        data class Playing(val round: Int) : Stage()
        data class Countdown(val round: Int) : Stage()
        data class RoundOver(val winner: Int) : Stage()
        data class MatchOver(val winner: Int) : Stage()
        data class Failed(val reason: String) : Stage()
        data class Closed(val reason: String) : Stage()
    }

    /** A runner as the server last reported it. */
    data class RunnerState(
        var x: Int = 0,
        var y: Int = 0,
        var progress: Float = 0f,
        var dx: Int = 0,
        var dy: Int = 1,
        var alive: Boolean = true,
        var moving: Boolean = false,
        var gained: Int = 0,
        /** Perk timers and stacks as reported by the server. */
        var boost: Float = 0f,
        var boostStacks: Int = 0,
        var shield: Float = 0f,
        var slow: Float = 0f,
        var trail: MutableList<Int> = mutableListOf(),
    )

    companion object {
        /** Servers tried in order by connect(). */
        val candidateHosts: List<String>
            get() = ServerConfig.hosts
        val PORT = ServerConfig.gamePort
    }

    @Volatile var stage: Stage = Stage.Connecting
        private set
    @Volatile var clock: Int = 0
        private set            // server clock from the latest snapshot
    @Volatile var roundSerial: Int = 0
        private set            // bumps on every new round
    @Volatile var startIn: Int = 0
        private set            // countdown before play, from the snapshot's "go"
    @Volatile var nextRoundIn: Float = 0f
        private set            // seconds until next round (client-paced)
    @Volatile private var lastDown: Triple<Int, Int, String>? = null  // victim, by, why
    fun takeDown(): Triple<Int, Int, String>? =
        synchronized(lock) { lastDown?.also { lastDown = null } }
    @Volatile var slot: Int = 0
        private set
    @Volatile var cols: Int = 48
        private set
    @Volatile var rows: Int = 48
        private set
    @Volatile var areaTarget: Double = 0.0
        private set
    @Volatile var lastMessageAt: Long = System.currentTimeMillis()
        private set
    var wins: IntArray = intArrayOf(0, 0, 0)
        private set

    /** Latest decoded runner states, keyed by runner id. */
    val runners = HashMap<Int, RunnerState>()

    /** Pickups on the field, as pairs from the server's "pk" list. */
    private var pickupList: List<Pair<Int, Int>> = emptyList()
    /**
     * pickupList is replaced, never mutated, so the returned list stays unchanged after later
     * snapshots.
     */
    fun snapshotPickups(): List<Pair<Int, Int>> =
        synchronized(lock) { pickupList }
    /** {i, c, k} of the most recent grab. One-shot: take-and-clear like [takeDown]. */
    private var grabEvent: Triple<Int, Int, Int>? = null
    fun takeGrab(): Triple<Int, Int, Int>? =
        synchronized(lock) { grabEvent?.also { grabEvent = null } }

    /** Cell values received since the last takeCells() (decoder ↔ UI handoff). */
    private val pendingCells = ArrayList<Int>()

    private val lock = Any() // guards runners, pendingCells, pickupList, grabEvent and takeDown

    private var socket: Socket? = null
    @Volatile private var left = false     // set by disconnect(): no host is tried after it
    private var out: OutputStream? = null

    // Outbound frames funnel through one writer thread, so writes never interleave
    // and a slow socket write never stalls the caller.
    private val outbox = LinkedBlockingQueue<JSONObject>()

    init {
        thread(isDaemon = true, name = "vorax-out") {
            while (true) {
                val m = runCatching { outbox.take() }.getOrNull() ?: continue
                // With no open stream the frame has already been taken from the queue, so it is
                // dropped, not retried.
                val o = out ?: continue
                // Write failures are swallowed; the reader thread detects the broken connection.
                runCatching {
                    val line = (m.toString() + "\n").toByteArray(Charsets.UTF_8)
                    o.write(line)
                    o.flush()
                }
            }
        }
    }

    fun connect() {
        // This reset stops isStale() from firing before the first server message arrives.
        lastMessageAt = System.currentTimeMillis()
        thread(isDaemon = true, name = "vorax-net") {
            for (host in candidateHosts) {
                if (left) return@thread
                try {
                    val s = Socket().apply {
                        tcpNoDelay = true
                        // Each host gets at most 1500 ms to accept before the next is tried.
                        connect(InetSocketAddress(host, PORT), 1500)
                    }
                    socket = s
                    out = s.getOutputStream()
                    // The single writer keeps queue order, so "hello" always precedes "queue".
                    send(JSONObject().put("t", "hello").put("name", playerName))
                    send(JSONObject().put("t", "queue").put("players", wantPlayers).put("room", room).put("v", RemoteConfig.localVersion))
                    // This blocks until the connection ends. A read exception thrown from here
                    // also moves on to the next host, unless disconnect() closed the socket. Either
                    // way the socket is closed.
                    s.use { pump(it) }
                    return@thread
                } catch (_: Exception) {
                    // try the next host
                }
            }
            stage = Stage.Failed("NO SERVER FOUND")
        }
    }

    fun disconnect() {
        // Unsent frames are discarded. Nulling out makes the writer drop anything queued later.
        left = true
        outbox.clear()
        runCatching { socket?.close() }
        socket = null
        out = null
    }

    fun steer(dx: Int, dy: Int) {
        send(JSONObject().put("t", "dir").put("dx", dx).put("dy", dy))
    }

    /** Sends a score for a game to the server. */
    fun report(game: String, score: Int) {
        send(JSONObject().put("t", "score").put("game", game).put("score", score))
    }

    // Caller enqueues → writer thread serialises one write at a time → socket.
    private fun send(m: JSONObject) {
        outbox.offer(m)
    }

    private fun pump(s: Socket) {
        val reader = BufferedReader(InputStreamReader(s.getInputStream()))
        while (true) {
            val line = reader.readLine() ?: break
            // A line that is not valid JSON, or that fails to decode, is skipped without ending
            // the connection.
            runCatching { handle(JSONObject(line)) }
        }
        // Reached only on end of stream. A read exception instead propagates to connect()'s catch.
        stage = Stage.Failed("DISCONNECTED")
    }

    // Runs on the network thread: decode + publish only, no game logic.
    private fun handle(msg: JSONObject) {
        lastMessageAt = System.currentTimeMillis()
        when (msg.optString("t")) {
            "closed" -> stage = Stage.Closed(msg.optString("why", "MULTIPLAYER OFFLINE"))
            "outdated" -> stage = Stage.Closed("UPDATE REQUIRED — v${msg.optString("min")}")
            "lobby" -> {
                // A lobby update never replaces an active Playing stage.
                if (stage !is Stage.Playing) {
                    stage = Stage.Queued(
                        waiting = msg.optInt("waiting"),
                        need = msg.optInt("need", 2),
                        total = msg.optInt("total", msg.optInt("waiting")),
                    )
                }
            }
            "round" -> {
                cols = msg.optInt("cols", cols)
                rows = msg.optInt("rows", rows)
                readWins(msg.optJSONArray("wins"))
                areaTarget = msg.optDouble("target", areaTarget)
                // Clearing under the lock keeps cells from the previous round from being drained
                // after the new round has started.
                synchronized(lock) { runners.clear(); pendingCells.clear() }
                // The UI can compare this against its own copy to detect a new round, even when
                // the round number repeats.
                roundSerial++
                lastDown = null
                stage = Stage.Playing(msg.optInt("round", 1))
            }
            "start" -> {
                slot = msg.optInt("you")
                stage = Stage.Countdown(1)
            }
            "snap" -> {
                clock = msg.optInt("clock", clock)
                // This resets to 0 when "go" is absent, so a countdown ends as soon as snapshots
                // stop carrying it.
                startIn = msg.optInt("go", 0)
                msg.optJSONArray("runners")?.let { arr ->
                    for (i in 0 until arr.length()) applyRunner(arr.getJSONObject(i))
                }
                readCells(msg.optJSONArray("cells"))
                readPickups(msg.optJSONArray("pk"))
            }
            "grab" -> synchronized(lock) {
                grabEvent = Triple(msg.optInt("i"), msg.optInt("c"), msg.optInt("k"))
            }
            "state" -> readCells(msg.optJSONArray("cells"))
            "down" -> synchronized(lock) {
                lastDown = Triple(msg.optInt("i"), msg.optInt("by"), msg.optString("why"))
            }
            "roundover" -> {
                nextRoundIn = msg.optInt("next", 4).toFloat()
                readWins(msg.optJSONArray("wins"))
                stage = Stage.RoundOver(msg.optInt("winner"))
            }
            "matchover" -> {
                readWins(msg.optJSONArray("wins"))
                stage = Stage.MatchOver(msg.optInt("winner"))
            }
        }
    }

    private fun readWins(arr: JSONArray?) {
        arr ?: return
        // The whole array is replaced, and its length follows the server's list.
        wins = IntArray(arr.length()) { arr.optInt(it) }
    }

    private fun readPickups(arr: JSONArray?) {
        arr ?: return
        val list = ArrayList<Pair<Int, Int>>(arr.length() / 2)
        var i = 0
        // Same pairing as takeCells: [3,4,7] yields [(3,4)] and the unpaired 7 is ignored.
        while (i + 1 < arr.length()) { list += arr.optInt(i) to arr.optInt(i + 1); i += 2 }
        synchronized(lock) { pickupList = list }
    }

    private fun readCells(arr: JSONArray?) {
        arr ?: return
        synchronized(lock) { for (i in 0 until arr.length()) pendingCells += arr.optInt(i) }
    }

    private fun applyRunner(o: JSONObject) {
        val id = o.optInt("i", 0)
        // Id 0 is the fallback for a missing "i", so entries without an id are skipped.
        if (id == 0) return
        synchronized(lock) {
            val r = runners.getOrPut(id) { RunnerState() }
            r.x = o.optInt("x", r.x); r.y = o.optInt("y", r.y); r.progress = o.optDouble("p", r.progress.toDouble()).toFloat()
            // "a" and "mv" default to 1, so a runner counts as alive and moving unless the server
            // says 0.
            r.dx = o.optInt("dx", r.dx); r.dy = o.optInt("dy", r.dy); r.alive = o.optInt("a", 1) == 1
            r.moving = o.optInt("mv", 1) == 1; r.gained = o.optInt("g", r.gained)
            // Perk fields fall back to 0 when absent, unlike position, direction and "g", which
            // keep their last value. A runner whose "bo" is omitted therefore loses its boost.
            r.boost = o.optDouble("bo", 0.0).toFloat(); r.boostStacks = o.optInt("bs", 0)
            r.shield = o.optDouble("sh", 0.0).toFloat(); r.slow = o.optDouble("sl", 0.0).toFloat()
            o.optJSONArray("tl")?.let { a -> r.trail = MutableList(a.length()) { a.optInt(it) } }
            // "tl" replaces the whole trail and "ta" appends to it. With both in one message the
            // replace runs first, so the appended cells land after the new trail.
            o.optJSONArray("ta")?.let { a -> for (i in 0 until a.length()) r.trail.add(a.optInt(i)) }
        }
    }

    /** True when no message arrived for [seconds] while not already failed or closed. */
    fun isStale(seconds: Int = 9): Boolean {
        if (stage is Stage.Failed || stage is Stage.Closed) return false
        // With the default 9, more than 9000 ms of silence counts as stale.
        return System.currentTimeMillis() - lastMessageAt > seconds * 1000L
    }

    /** Ticks the round-switch countdown (server sends it once; client paces it). */
    fun tickCountdown(delta: Float) {
        // This is clamped at 0. With next=4 and delta 0.5 it reaches 0 after 8 ticks.
        if (nextRoundIn > 0f) nextRoundIn = maxOf(0f, nextRoundIn - delta)
    }

    /** Drains the pending cell values as pairs. */
    fun takeCells(): List<Pair<Int, Int>> {
        synchronized(lock) {
            if (pendingCells.isEmpty()) return emptyList()
            val out = ArrayList<Pair<Int, Int>>(pendingCells.size / 2)
            var i = 0
            // Values are taken two at a time. An odd count drops the last one, e.g. [5,9,12] gives
            // [(5,9)].
            while (i + 1 < pendingCells.size) { out += pendingCells[i] to pendingCells[i + 1]; i += 2 }
            pendingCells.clear()
            return out
        }
    }

    /** A copy of the runner map and of each runner with its trail, taken under the lock. */
    fun snapshotRunners(): Map<Int, RunnerState> =
        synchronized(lock) { runners.mapValues { (_, r) -> r.copy(trail = r.trail.toMutableList()) } }
}
