/*
 * Runs the whole game inside one custom View. A loop posted every 16 ms while attached calls
 * update, which either advances the offline run (PLAY) or mirrors a network match from the client
 * (MATCH), then invalidates so onDraw paints the current screen. The screen enum decides what is
 * drawn and which input applies. buttons() rebuilds the button list from the screen and size on
 * every call, and drawing and tapping both use it. In PLAY the board, runners and pickups change
 * here through resolve, kill and take; in MATCH they are rewritten each frame from the client's
 * snapshots. Touch and keys become steer calls for the player or for the client.
 */
package com.pelrera.vorax

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sign

/**
 * One full turn in radians; pickup spin wraps at this.
 */
private const val TWO_PI = (PI * 2.0).toFloat()

/** A power-up lying on [cell]; [spin] is its rotation. */
private class Pickup(val cell: Int, val kind: GameView.Charge, var spin: Float = 0f)

/**
 * The one view of the game: every screen is drawn on a Canvas, buttons are rectangles hit-tested
 * on touch, and a Runnable re-posted every 16 ms while attached drives the game.
 */
class GameView(context: Context, private val autoplay: Boolean = false, online: Boolean = false) : View(context) {

    /** The kinds of power-up; the relay sends their ordinals. A span of 0 is not timed. */
    enum class Charge(val tint: Int, val span: Float) {
        /**
         * span is in seconds added to the game clock now; tint colours the pickup, its ring and
         * the buff gauge.
         */
        BOOST(0xFFFFC400.toInt(), 5f), SHIELD(0xFF40C4FF.toInt(), 6f),
        SLOW(0xFFB388FF.toInt(), 4f), BLAST(0xFFFF3D00.toInt(), 0f)
    }

    // Selects what onDraw paints, which buttons exist and how touches and keys are read.
    internal enum class Screen { MENU, PLAY, NAME, BOARD, LOBBY, ROOM, CODE, MATCH, UPDATE }

    /** A captioned rectangle; [lit] marks the chosen option of a group. */
    internal class Button(val rect: RectF, val label: String, val lit: Boolean, val action: () -> Unit)

    internal var screen = Screen.MENU
    internal val records = Records(context)
    private val sound = SoundEngine()
    // One Paint shared by every draw; each call sets the style, colour and size it needs.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    // Runner tints by id; 0 is unused.
    private val tints = intArrayOf(0, 0xFF00E5FF.toInt(), 0xFFFF5252.toInt(), 0xFFFFAB40.toInt(),
        0xFFB2FF59.toInt(), 0xFFE040FB.toInt(), 0xFFFFEB3B.toInt(), 0xFF536DFE.toInt())

    // The board, shared by PLAY and MATCH.
    internal var grid = Grid(48, 48)
    // In PLAY this holds the player and the AI rivals; in MATCH it gets one runner per id seen in
    // the client's snapshots.
    internal val runners = ArrayList<Runner>()
    private val pickups = ArrayList<Pickup>()
    // Expanding rings shown where a runner fell or a pickup was taken; each loses dt of life every
    // frame until removed.
    private val rings = ArrayList<Ring>()

    // PLAY
    internal lateinit var player: Runner
    // Number of the current wave; spawnWave raises it before placing rivals.
    internal var wave = 0
    // Game-clock seconds of the run; every power-up expiry in PLAY is compared with it.
    private var now = 0f
    // Every 5 s of play one pickup drops, unless 3 are already out.
    private var pickupClock = 0f
    // Cells the player claimed this run; the final score adds 50 per kill.
    private var gained = 0
    // Non-null while the wave-clear pause shows; clearLeft counts its seconds down.
    private var clearKey: String? = null
    private var clearLeft = 0f
    // How the run ended; once it is set, updatePlay does nothing and a tap restarts.
    internal var demise: String? = null
    private var runScore = 0
    private var newRecord = false

    // NAME, CODE, BOARD, ROOM, MATCH
    internal var typed = ""
    internal var status = ""
    private var boardScroll = 0f
    internal var roomCode = ""
    internal var client: MatchClient? = null
    // Round serial last applied; a different serial from the client resets the board.
    private var seenSerial = 0
    // Land gained in finished rounds; together with roundGain it forms the rating reported once,
    // guarded by reported.
    private var banked = 0
    private var roundGain = 0
    private var reported = false
    // Set when the client was found stale and dropped; it counts as the match ending.
    private var stale = false
    private var downText = ""

    // Uptime in ms of the previous frame, used for dt.
    private var lastTick = 0L
    // Touch anchor; it moves after each swipe turn so a long drag can turn again.
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    private var dragged = false

    init {
        Online.attach(context)
        RemoteConfig.localVersion = RemoteConfig.installedVersion(context)
        RemoteConfig.refresh()
        Online.refreshTop()
        sound.muted = records.audioMuted
        // autoplay starts a run at once with a Brain steering the player; online opens multiplayer
        // instead.
        if (autoplay) startRun() else if (online) openMultiplayer()
    }

    private val loop = object : Runnable {
        override fun run() {
            val t = SystemClock.uptimeMillis()
            // dt is clamped to 0–0.05 s, so a 200 ms stall advances the game by only 50 ms.
            update(((t - lastTick) / 1000f).coerceIn(0f, 0.05f))
            lastTick = t
            invalidate()
            // Re-posts itself while attached; onDetachedFromWindow removes it.
            postDelayed(this, 16)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        sound.start()
        // Without this reset, the first dt would span the time spent detached, even though the
        // clamp caps it.
        lastTick = SystemClock.uptimeMillis()
        post(loop)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(loop)
        sound.stop()
        client?.disconnect()
        super.onDetachedFromWindow()
    }

    /** Back from the background: no jump in dt, fresh server settings and board. */
    fun onResumeFromBackground() {
        lastTick = SystemClock.uptimeMillis()
        RemoteConfig.refresh()
        Online.refreshTop()
    }

    // --- layout ---------------------------------------------------------------------------------

    /** One layout unit: the screen is 20 units wide and 30 tall at most. */
    private val u: Float get() = min(width / 20f, height / 30f)

    /** Cell size and top-left corner of the board. */
    private val cell: Float get() = min(width / grid.cols.toFloat(), (height - u * 6f) / grid.rows)
    // Centres the board; e.g. a 1080×1920 view gives u = 54, cell = min(22.5, 33.25) = 22.5,
    // boardX = 0 and boardY ≈ 183.6.
    private val boardX: Float get() = (width - cell * grid.cols) / 2f
    private val boardY: Float get() = u * 3.4f

    private fun stack(top: Float, items: List<Pair<String, () -> Unit>>): List<Button> {
        // Buttons are 2.2u tall at a 2.7u pitch, up to 16u wide but within 90% of the view.
        val w = min(u * 16f, width * 0.9f)
        return items.mapIndexed { k, (label, action) ->
            val y = top + k * u * 2.7f
            Button(RectF((width - w) / 2f, y, (width + w) / 2f, y + u * 2.2f), label, false, action)
        }
    }

    /** A row of equal buttons across [top]. */
    private fun row(top: Float, items: List<Triple<String, Boolean, () -> Unit>>): List<Button> {
        // Each button gets an equal share of the width, less 0.15u at either edge.
        val w = min(u * 16f, width * 0.9f) / items.size
        val left = (width - w * items.size) / 2f
        return items.mapIndexed { k, (label, lit, action) ->
            Button(RectF(left + k * w + u * 0.15f, top, left + (k + 1) * w - u * 0.15f, top + u * 2.2f), label, lit, action)
        }
    }

    /** A–Z and 0–9 in six rows, then DELETE, [action] and BACK. */
    private fun keypad(action: String, onAction: () -> Unit): List<Button> {
        // 36 keys in six columns make six rows of 2.5u, from 10u down to 25u, leaving the action
        // row at 25.6u.
        val keys = ('A'..'Z') + ('0'..'9')
        val side = u * 2.5f
        val left = (width - side * 6) / 2f
        return keys.mapIndexed { k, c ->
            val x = left + (k % 6) * side
            val y = u * 10f + (k / 6) * side
            Button(RectF(x + u * 0.1f, y + u * 0.1f, x + side - u * 0.1f, y + side - u * 0.1f), c.toString(), false) { type(c) }
        } + row(u * 25.6f, listOf(
            Triple(L.t("DELETE"), false) { typed = typed.dropLast(1) },
            Triple(action, false, onAction),
            Triple(L.t("BACK"), false, ::toMenu)))
    }

    /** The buttons of the current screen, for drawing and for taps alike. */
    internal fun buttons(): List<Button> = when (screen) {
        // Rebuilt on each call from the current screen and size, so drawing and tapping see the
        // same rectangles.
        Screen.MENU -> stack(u * 14.2f, listOf(
            L.t("PLAY_AI") to ::startRun,
            RemoteConfig.multiplayerCaption to ::openMultiplayer,
            L.t("WORLD_RATING") to {
                screen = Screen.BOARD
                boardScroll = 0f
                Online.loadFullBoard { post { invalidate() } }
            },
            L.t(if (records.audioMuted) "AUDIO_OFF" else "AUDIO_ON") to {
                records.audioMuted = !records.audioMuted
                sound.muted = records.audioMuted
            },
            L.t("EXIT") to { (context as? Activity)?.finish() }))
        // PLAY offers a button only after death; until then, taps fall through to steering.
        Screen.PLAY -> if (demise != null) stack(u * 24f, listOf(L.t("EXIT") to ::toMenu)) else emptyList()
        Screen.NAME -> keypad(L.t("CLAIM"), ::claimName)
        // A room code is sent only once at least one character is typed, with the chosen table
        // size.
        Screen.CODE -> keypad(L.t("START")) { if (typed.isNotEmpty()) startMatch(records.tableSize, typed) }
        Screen.BOARD -> stack(u * 27f, listOf(L.t("BACK") to ::toMenu))
        Screen.LOBBY -> stack(u * 6f, listOf(
            "${L.t("NAME")}: ${Online.name}" to { openTyping(Screen.NAME) },
            L.t("QUICK_MATCH") to { startMatch(RemoteConfig.players, "") },
            L.t("CREATE_ROOM") to {
                // Four random characters from the 36 that the keypad offers.
                roomCode = (1..4).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
                screen = Screen.ROOM
            },
            L.t("JOIN_CODE") to { openTyping(Screen.CODE) },
            L.t("BACK") to ::toMenu))
        // Player-count buttons 2 to 4; the one equal to tableSize is lit.
        Screen.ROOM -> row(u * 15f, (2..4).map { n -> Triple("$n", records.tableSize == n) { records.tableSize = n } }) +
            stack(u * 19f, listOf(L.t("START") to { startMatch(records.tableSize, roomCode) }, L.t("BACK") to ::toMenu))
        Screen.MATCH -> emptyList()
        Screen.UPDATE -> stack(u * 20f, listOf(
            L.t("GET_UPDATE") to {
                // Any exception from building or starting the intent is swallowed; the trailing
                // Unit keeps the action's result Unit.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.storeUrl))) }
                Unit
            },
            L.t("BACK") to ::toMenu))
    }

    // --- flow -----------------------------------------------------------------------------------

    private fun toMenu() {
        // Leaving for the menu ends any match connection.
        client?.disconnect()
        client = null
        screen = Screen.MENU
    }

    private fun openMultiplayer() {
        when {
            // The version gate comes first. When not playable, the tap does nothing, and a missing
            // name leads to NAME first.
            RemoteConfig.updateRequired -> screen = Screen.UPDATE
            !RemoteConfig.playable -> {}
            Online.name.isEmpty() -> openTyping(Screen.NAME)
            else -> screen = Screen.LOBBY
        }
    }

    private fun openTyping(target: Screen) {
        typed = ""
        status = ""
        screen = target
    }

    private fun type(c: Char) {
        // Room codes stop at 4 characters and names at 8.
        if (typed.length < (if (screen == Screen.CODE) 4 else 8)) typed += c
    }

    private fun claimName() {
        Online.claim(typed) { outcome ->
            post {
                when (outcome) {
                    is Online.NameOutcome.Claimed -> screen = Screen.LOBBY
                    is Online.NameOutcome.Invalid -> status = outcome.why
                    Online.NameOutcome.Taken -> status = L.t("TAKEN")
                    Online.NameOutcome.Offline -> status = L.t("UNREACHABLE")
                }
                invalidate()
            }
        }
    }

    // Clears the per-match bookkeeping before the new client connects, so an earlier match's
    // rounds or report cannot carry over.
    private fun startMatch(players: Int, code: String) {
        roomCode = code
        seenSerial = 0
        banked = 0
        roundGain = 0
        reported = false
        stale = false
        downText = ""
        client = MatchClient(Online.name, players, code).also { it.connect() }
        screen = Screen.MATCH
    }

    // --- PLAY -----------------------------------------------------------------------------------

    private fun startRun() {
        grid = Grid(48, 48)
        runners.clear()
        pickups.clear()
        rings.clear()
        // The player is id 1 and starts at the centre with 5×5 land.
        player = Runner(1, isPlayer = true, tints[1], grid.cols / 2, grid.rows / 2, 6f)
        if (autoplay) player.brain = Brain()
        grid.stamp(1, player.x, player.y, 2)
        runners += player
        now = 0f
        wave = 0
        pickupClock = 0f
        gained = 0
        clearKey = null
        demise = null
        spawnWave()
        screen = Screen.PLAY
    }

    private fun spawnWave() {
        // Wave 1 brings 2 rivals and wave 5 onward brings 6. Ids run from 2 to 7, and a spawn that
        // finds no free cell is skipped.
        wave++
        for (k in 0 until min(wave + 1, 6)) {
            val (x, y) = grid.randomNeutralCell() ?: continue
            val id = k + 2
            // From wave 3, the first rival is elite: its Brain uses aggression 0.6 and daring 50.
            val elite = wave >= 3 && k == 0
            runners += Runner(id, isPlayer = false, tints[id], x, y, if (elite) 6f else 5f).also {
                it.elite = elite
                it.brain = Brain().apply { if (elite) { aggression = 0.6f; daring = 50 } }
            }
            // Rivals start with 3×3 land.
            grid.stamp(id, x, y, 1)
        }
    }

    // The next wave is played on a new 48×48 board; only the player carries over, reset to the
    // centre with fresh 5×5 land, while rings are kept and fade on their own.
    private fun nextWave() {
        clearKey = null
        sound.nextTrack()
        grid = Grid(48, 48)
        runners.retainAll { it.isPlayer }
        pickups.clear()
        player.reset(grid.cols / 2, grid.rows / 2)
        grid.stamp(1, player.x, player.y, 2)
        spawnWave()
    }

    /** Drops a pickup on a neutral cell and returns that cell, or null when none was found. */
    internal fun dropPickup(kind: Charge = Charge.values().random()): Int? {
        val (x, y) = grid.randomNeutralCell() ?: return null
        return grid.index(x, y).also { pickups += Pickup(it, kind) }
    }

    private fun update(dt: Float) {
        // removeAll decrements each ring's life as it tests it, dropping rings that reach 0.
        rings.removeAll { it.life -= dt; it.life <= 0f }
        // Spins at 3 rad/s, wrapped at a full turn.
        for (p in pickups) p.spin = (p.spin + dt * 3f) % TWO_PI
        if (screen == Screen.PLAY) updatePlay(dt) else if (screen == Screen.MATCH) updateMatch(dt)
    }

    private fun updatePlay(dt: Float) {
        if (demise != null) return
        now += dt
        // During the clear pause the board stays still until clearLeft runs out.
        if (clearKey != null) {
            clearLeft -= dt
            if (clearLeft <= 0f) nextWave()
            return
        }
        for (r in runners) {
            // A timer of 0 is off; each timer expires once now passes it.
            if (r.shieldUntil > 0f && now >= r.shieldUntil) r.shieldUntil = 0f
            // An expired boost also drops its stacks.
            if (r.boostUntil > 0f && now >= r.boostUntil) { r.boostUntil = 0f; r.boostStacks = 0 }
            if (r.slowUntil > 0f && now >= r.slowUntil) r.slowUntil = 0f
            if (r.buffLabel != null && now >= r.buffEnds) r.buffLabel = null
        }
        pickupClock += dt
        if (pickupClock >= 5f) {
            pickupClock -= 5f
            if (pickups.size < 3) dropPickup()
        }
        for (r in runners) {
            if (!r.alive) continue
            // progress collects fractional cells; each whole cell is one move, resolved before a
            // new direction is chosen. At 0.3 cells a frame, a runner moves about one frame in
            // three or four.
            r.progress += r.speed(now) * dt
            // Stopping on demise freezes every runner not yet moved the moment the player dies.
            while (r.alive && r.progress >= 1f && demise == null) {
                r.progress -= 1f
                r.x += r.dx
                r.y += r.dy
                resolve(r)
                if (!r.alive) break
                val brain = r.brain
                // Human runners take a queued turn; AI runners ask their Brain.
                if (brain == null) r.applyQueuedTurn()
                else brain.nextDirection(r, grid, runners).let { (dx, dy) -> r.dx = dx; r.dy = dy }
            }
        }
        if (demise != null) return
        // The wave ends when no rival is left or the player holds half the board: 1152 of 2304
        // cells on 48×48.
        clearKey = when {
            runners.none { !it.isPlayer && it.alive } -> "BOARD_CLEAR"
            grid.count(player.id) * 2 >= grid.cellCount -> "AREA_CLAIMED"
            else -> return
        }
        clearLeft = 2.5f
        sound.play(SoundEngine.Cue.WaveClear)
    }

    /** What the cell that [m] has just entered does to it and to the others. */
    private fun resolve(m: Runner) {
        // Leaving the board kills with no killer, so the runner's land turns neutral.
        if (!grid.inside(m.x, m.y)) return kill(m, null, "DEATH_WALL")
        val i = grid.index(m.x, m.y)
        val line = grid.trail[i].toInt()
        // Running into one's own trail is fatal.
        if (line == m.id) return kill(m, null, "DEATH_OWN")
        // Entering another trail kills its owner unless shielded; the mover survives and carries
        // on.
        if (line != 0) {
            if (m === player) sound.play(SoundEngine.Cue.Slice)
            runners.firstOrNull { it.id == line && it.alive && !it.isShielded }?.let { kill(it, m, "DEATH_CUT") }
        }
        // Pickups are taken on any cell, land or trail.
        pickups.firstOrNull { it.cell == i }?.let { take(m, it) }
        // Off own land the trail grows; stepping back onto own land with a trail closes the loop
        // through claim.
        if (grid.owner[i].toInt() != m.id) {
            grid.markTrail(m.id, m.x, m.y)
            m.trailCells.add(i)
        } else if (m.trailCells.isNotEmpty()) {
            // Clearing trailCells after the claim ends the excursion; the claimed count feeds the
            // score and sound only for the player.
            val got = grid.claim(m.id, m.trailCells)
            m.trailCells.clear()
            if (m === player) {
                gained += got
                sound.play(if (got >= 80) SoundEngine.Cue.BigClaim else SoundEngine.Cue.Claim)
            }
            // Any runner, the player included, left with no land after the claim is ousted.
            for (o in runners) if (o !== m && o.alive && grid.count(o.id) == 0) kill(o, m, "DEATH_OUSTED")
        }
    }

    // With a killer, the victim's land passes to the killer; without one, its land and trail are
    // erased.
    private fun kill(v: Runner, killer: Runner?, key: String) {
        v.alive = false
        // endRun runs before the land moves, so the submitted area is what the player held at
        // death.
        if (v === player) endRun(key)
        if (killer != null) {
            grid.wipeTrail(v.id)
            grid.convert(grid.owner.indices.filter { grid.owner[it].toInt() == v.id }, killer.id)
            // Only kills with a killer are counted; wall and self deaths credit nobody.
            killer.kills++
            if (killer === player) sound.play(SoundEngine.Cue.Kill)
        } else {
            grid.erase(v.id)
        }
        v.trailCells.clear()
        ring(v.x, v.y, v.tint)
    }

    private fun endRun(key: String) {
        demise = key
        records.recordDemise(key)
        // E.g. 300 claimed cells and 2 kills score 400.
        runScore = gained + 50 * player.kills
        // Compared against best before submit is called with the new score.
        newRecord = runScore > records.best
        records.submit(runScore, grid.count(player.id).toDouble() / grid.cellCount, player.kills)
        sound.play(SoundEngine.Cue.Death)
    }

    private fun take(m: Runner, p: Pickup) {
        pickups.remove(p)
        val kind = p.kind
        when (kind) {
            Charge.BOOST -> {
                // A boost taken while one is active adds a stack, up to 3; either way the 5 s
                // restarts.
                m.boostStacks = if (now < m.boostUntil) min(m.boostStacks + 1, 3) else 1
                m.boostUntil = now + kind.span
            }
            Charge.SHIELD -> m.shieldUntil = now + kind.span
            // SLOW hits every other live runner, shielded ones too.
            Charge.SLOW -> for (o in runners) if (o !== m && o.alive) o.slowUntil = now + kind.span
            Charge.BLAST -> {
                // Every trail within 6 cells is wiped, the taker's own included; owners other than
                // the taker die unless shielded.
                for (id in grid.wipeTrails(m.x, m.y, 6))
                    runners.firstOrNull { it.id == id && it !== m && it.alive && !it.isShielded }?.let { kill(it, m, "DEATH_CUT") }
                sound.play(SoundEngine.Cue.Blast)
            }
        }
        // Only timed charges show a buff gauge; BLAST has span 0.
        if (kind.span > 0f) {
            m.buffLabel = kind.name
            m.buffTint = kind.tint
            m.buffSpan = kind.span
            m.buffEnds = now + kind.span
        }
        if (m === player) sound.play(SoundEngine.Cue.Pickup)
        ring(m.x, m.y, kind.tint)
    }

    /** A ring centred on the cell (x, y); rings keep cell units. */
    private fun ring(x: Int, y: Int, color: Int) {
        rings += Ring(x + 0.5f, y + 0.5f, color, 0.7f, 0.7f, 0.5f, 4f, 0.4f)
    }

    // --- MATCH ----------------------------------------------------------------------------------

    private val matchEnded: Boolean
        get() = client?.stage.let { stale || it is MatchClient.Stage.MatchOver || it is MatchClient.Stage.Failed || it is MatchClient.Stage.Closed }

    private fun updateMatch(dt: Float) {
        val c = client ?: return
        val stage = c.stage
        // matchEnded is true when stale or when the stage is MatchOver, Failed or Closed; with no
        // client, only stale counts.
        if (!matchEnded && c.isStale()) {
            c.disconnect()
            stale = true
        }
        // This view drives the RoundOver countdown with the frame's dt.
        if (stage is MatchClient.Stage.RoundOver) c.tickCountdown(dt)
        // A new round: bank the last round's gain and start from an empty board sized by the
        // client.
        if (c.roundSerial != seenSerial) {
            seenSerial = c.roundSerial
            banked += roundGain
            roundGain = 0
            downText = ""
            grid = Grid(c.cols, c.rows)
            runners.clear()
        }
        // Owner changes from the client are written straight into the grid.
        for ((i, owner) in c.takeCells()) grid.setOwnerDirect(owner, i)
        val trails = HashMap<Int, Set<Int>>()
        // Fraction of the gap to the server position closed per frame: about 0.2 at 60 fps, never
        // above 1.
        val ease = min(1f, dt * 12f)
        for ((id, s) in c.snapshotRunners()) {
            // A runner is created the first time its id appears; it is the player when the id
            // matches the client's slot.
            val r = runners.firstOrNull { it.id == id }
                ?: Runner(id, id == c.slot, tints[id % tints.size], s.x, s.y, 0f).also {
                    it.useSmooth = true
                    it.smoothX = (s.x + 0.5f) * cell
                    it.smoothY = (s.y + 0.5f) * cell
                    runners += it
                }
            // Every field the snapshot carries overwrites the local copy each frame.
            r.x = s.x; r.y = s.y; r.dx = s.dx; r.dy = s.dy; r.progress = s.progress; r.alive = s.alive
            r.boostUntil = s.boost; r.boostStacks = s.boostStacks; r.shieldUntil = s.shield; r.slowUntil = s.slow
            r.trailCells = ArrayList(s.trail)
            // The target includes progress along the heading, in pixels at the current cell size.
            r.smoothX += ((s.x + 0.5f + s.dx * s.progress) * cell - r.smoothX) * ease
            r.smoothY += ((s.y + 0.5f + s.dy * s.progress) * cell - r.smoothY) * ease
            for (t in r.trailCells) grid.markTrail(id, t % grid.cols, t / grid.cols)
            trails[id] = r.trailCells.toSet()
            if (r.isPlayer) roundGain = s.gained
        }
        // Trails were marked from the snapshots above; reconcile then clears any trail cell that
        // no snapshot still lists.
        grid.reconcileTrails(trails)
        // Pickups are rebuilt each frame; unknown kinds are dropped, and a pickup on a known cell
        // keeps its spin.
        val shown = c.snapshotPickups().mapNotNull { (at, k) ->
            Charge.values().getOrNull(k)?.let { Pickup(at, it, pickups.firstOrNull { p -> p.cell == at }?.spin ?: 0f) }
        }
        pickups.clear()
        pickups.addAll(shown)
        c.takeGrab()?.let { (who, at, k) ->
            if (who == c.slot) sound.play(SoundEngine.Cue.Pickup)
            // Unknown kinds ring in white.
            ring(at % grid.cols, at / grid.cols, Charge.values().getOrNull(k)?.tint ?: Color.WHITE)
        }
        c.takeDown()?.let { (victim, by, why) ->
            runners.firstOrNull { it.id == victim }?.let { ring(it.x, it.y, it.tint) }
            // Only the local player gets the death text; a kill made by the local player plays its
            // own cue.
            if (victim == c.slot) {
                sound.play(SoundEngine.Cue.Death)
                downText = L.t("DEATH_$why")
            } else if (by == c.slot) sound.play(SoundEngine.Cue.Kill)
        }
        // reported makes the result sound and the rating report happen once per match.
        if (stage is MatchClient.Stage.MatchOver && !reported) {
            reported = true
            sound.play(if (stage.winner == c.slot) SoundEngine.Cue.Victory else SoundEngine.Cue.Defeat)
            c.report("rating", banked + roundGain)
        }
    }

    // --- input ----------------------------------------------------------------------------------

    /** Turns toward the dominant axis of (dx, dy). */
    private fun steerToward(dx: Float, dy: Float) {
        // Ties go horizontal; e.g. a swipe of (40, -40) steers right.
        if (abs(dx) >= abs(dy)) steer(sign(dx).toInt(), 0) else steer(0, sign(dy).toInt())
    }

    private fun steer(dx: Int, dy: Int) {
        // In MATCH every steer goes to the client; in PLAY only while alive, with a sound when the
        // turn is accepted.
        if (screen == Screen.MATCH) client?.steer(dx, dy)
        else if (screen == Screen.PLAY && demise == null && player.steer(dx, dy)) sound.play(SoundEngine.Cue.Turn)
    }

    private fun tap(x: Float, y: Float) {
        // Buttons take precedence over board taps.
        buttons().firstOrNull { it.rect.contains(x, y) }?.let { return it.action() }
        // me is the first player runner; steering aims from its drawn position towards the tap.
        val me = runners.firstOrNull { it.isPlayer }
        when {
            // After death, a tap outside the EXIT button restarts the run.
            screen == Screen.PLAY && demise != null -> startRun()
            screen == Screen.MATCH && matchEnded -> toMenu()
            (screen == Screen.PLAY || screen == Screen.MATCH) && me != null ->
                steerToward(x - boardX - me.worldX(cell), y - boardY - me.worldY(cell))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture starts undragged.
                downX = event.x; downY = event.y; lastY = event.y; dragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (screen == Screen.BOARD) {
                    // On BOARD, a vertical move over half a unit starts scrolling; dragging up
                    // moves down the list, and scrolling never goes above the top.
                    if (abs(dy) > u / 2f) dragged = true
                    if (dragged) boardScroll = (boardScroll + lastY - event.y).coerceAtLeast(0f)
                    lastY = event.y
                } else if ((screen == Screen.PLAY || screen == Screen.MATCH) && hypot(dx, dy) > u) {
                    steerToward(dx, dy)
                    downX = event.x; downY = event.y; dragged = true
                }
            }
            // Only a lift that never dragged counts as a tap.
            MotionEvent.ACTION_UP -> if (!dragged) tap(event.x, event.y)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the menu, back is left to the system.
            if (screen == Screen.MENU) return false
            toMenu()
            return true
        }
        if (screen == Screen.NAME || screen == Screen.CODE) {
            // Key codes for A–Z and 0–9 are consecutive, so the offset gives the character.
            when (keyCode) {
                in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> type('A' + (keyCode - KeyEvent.KEYCODE_A))
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> type('0' + (keyCode - KeyEvent.KEYCODE_0))
                KeyEvent.KEYCODE_DEL -> typed = typed.dropLast(1)
                // Enter runs the same action as the CLAIM or START button, found by its label.
                KeyEvent.KEYCODE_ENTER -> buttons().first { it.label == L.t(if (screen == Screen.NAME) "CLAIM" else "START") }.action()
                else -> return false
            }
            return true
        }
        // Steering keys apply only on the board screens.
        if (screen != Screen.PLAY && screen != Screen.MATCH) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W -> steer(0, -1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S -> steer(0, 1)
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A -> steer(-1, 0)
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D -> steer(1, 0)
            else -> return false
        }
        return true
    }

    // --- drawing --------------------------------------------------------------------------------

    /** Draws [s] centred on x (or from x with [left]), shrunk to fit the width. */
    private fun text(cv: Canvas, s: String, x: Float, y: Float, size: Float, color: Int = Color.WHITE, left: Boolean = false) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textAlign = if (left) Paint.Align.LEFT else Paint.Align.CENTER
        paint.textSize = size
        // Text that is too wide is scaled to fit: 600 px of text in 500 px of room drops the size
        // by a sixth.
        val room = if (left) width - x - u * 0.5f else width - u
        val w = paint.measureText(s)
        if (w > room) paint.textSize = size * room / w
        cv.drawText(s, x, y, paint)
    }

    // Scales each channel by f; the result is opaque whatever the input alpha.
    private fun shade(color: Int, f: Float) =
        Color.rgb((Color.red(color) * f).toInt(), (Color.green(color) * f).toInt(), (Color.blue(color) * f).toInt())

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFF0E1220.toInt())
        val cx = width / 2f
        when (screen) {
            Screen.MENU -> drawMenu(canvas, cx)
            Screen.PLAY -> drawPlay(canvas, cx)
            Screen.NAME, Screen.CODE -> {
                text(canvas, L.t(if (screen == Screen.NAME) "SET_NAME" else "ROOM_CODE"), cx, u * 2.6f, u * 1.5f)
                if (screen == Screen.NAME) text(canvas, L.t("YOUR_NAME"), cx, u * 4.2f, u * 0.8f, Color.LTGRAY)
                paint.style = Paint.Style.STROKE
                paint.color = tints[1]
                canvas.drawRect(cx - u * 6f, u * 4.8f, cx + u * 6f, u * 7.2f, paint)
                text(canvas, typed, cx, u * 6.6f, u * 1.6f)
                if (screen == Screen.NAME) text(canvas, L.t("NAME_RULE"), cx, u * 8.3f, u * 0.7f, Color.LTGRAY)
                text(canvas, status, cx, u * 9.4f, u * 0.8f, 0xFFFF8A80.toInt())
            }
            Screen.BOARD -> drawBoardScreen(canvas, cx)
            Screen.LOBBY -> {
                text(canvas, L.t("MULTIPLAYER"), cx, u * 2.6f, u * 1.3f)
                val check = when (RemoteConfig.state) {
                    RemoteConfig.State.LOADING -> L.t("CHECKING")
                    RemoteConfig.State.UNREACHABLE -> L.t("UNREACHABLE")
                    else -> ""
                }
                text(canvas, check, cx, u * 4.4f, u * 0.8f, Color.LTGRAY)
            }
            Screen.ROOM -> {
                text(canvas, L.t("ROOM_CODE"), cx, u * 2.6f, u * 1.1f, Color.LTGRAY)
                text(canvas, roomCode, cx, u * 6f, u * 3f, tints[1])
                text(canvas, L.t("SHARE_CODE"), cx, u * 8f, u * 0.9f)
                text(canvas, L.t("ROOM_NOTE"), cx, u * 9.4f, u * 0.7f, Color.LTGRAY)
                text(canvas, L.t("PLAYERS"), cx, u * 14f, u * 0.9f)
            }
            Screen.MATCH -> drawMatch(canvas, cx)
            Screen.UPDATE -> {
                text(canvas, L.t("UPDATE_REQUIRED"), cx, u * 3f, u * 1.4f, 0xFFFFAB40.toInt())
                text(canvas, L.t("NOT_SUPPORTED"), cx, u * 5f, u * 0.8f)
                text(canvas, "${L.t("INSTALLED")} v${RemoteConfig.localVersion}", cx, u * 7.5f, u * 0.9f, Color.LTGRAY)
                text(canvas, "${L.t("REQUIRED")} v${RemoteConfig.minVersion}", cx, u * 9f, u * 0.9f, Color.LTGRAY)
                if (RemoteConfig.updateNotice.isNotEmpty()) text(canvas, RemoteConfig.updateNotice, cx, u * 11.5f, u * 0.8f)
            }
        }
        // Buttons are drawn over every screen's content, lit ones in the highlight colours.
        for (b in buttons()) {
            paint.style = Paint.Style.FILL
            paint.color = if (b.lit) 0xFF00838F.toInt() else 0xFF263248.toInt()
            canvas.drawRoundRect(b.rect, u * 0.4f, u * 0.4f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = u * 0.1f
            paint.color = if (b.lit) tints[1] else 0xFF4A5A78.toInt()
            canvas.drawRoundRect(b.rect, u * 0.4f, u * 0.4f, paint)
            text(canvas, b.label, b.rect.centerX(), b.rect.centerY() + u * 0.3f, u * 0.85f)
        }
    }

    private fun drawMenu(cv: Canvas, cx: Float) {
        text(cv, "VORAX", cx, u * 3f, u * 2.6f, tints[1])
        text(cv, L.t("TAGLINE"), cx, u * 4.5f, u * 0.8f)
        listOf("STEER", "RULE_LINE", "RULE_LOOP", "RULE_CUT").forEachIndexed { k, key ->
            text(cv, L.t(key), cx, u * (5.9f + k * 0.95f), u * 0.72f, Color.LTGRAY)
        }
        text(cv, "${L.t("BEST")} ${records.best}", cx, u * 10.2f, u * 0.9f, 0xFFFFEB3B.toInt())
        records.lastDemise?.let { text(cv, "${L.t("LAST_RUN")}: ${L.t(it)}", cx, u * 11.2f, u * 0.75f, Color.LTGRAY) }
        // Only the first three rows of the top list appear on the menu.
        Online.top.take(3).forEachIndexed { k, row ->
            text(cv, "${row.rank}. ${row.name}  ${row.score}", cx, u * (12.2f + k * 0.8f), u * 0.7f, Color.LTGRAY)
        }
    }

    private fun drawBoardScreen(cv: Canvas, cx: Float) {
        text(cv, L.t("WORLD_RATING"), cx, u * 2.6f, u * 1.3f)
        // Own rank shows only once it is positive.
        if (Online.myRank > 0) text(cv, "${L.t("YOU")}: #${Online.myRank}  ${Online.myRating}", cx, u * 4f, u * 0.8f, tints[1])
        val rows = Online.full
        val message = when {
            rows.isNotEmpty() -> L.t("DRAG_SCROLL")
            Online.boardState == Online.BoardState.EMPTY -> L.t("NO_MATCHES")
            Online.boardState == Online.BoardState.OFFLINE -> L.t("UNREACHABLE")
            else -> L.t("LOADING")
        }
        text(cv, message, cx, u * 5.2f, u * 0.7f, Color.LTGRAY)
        val top = u * 6f
        val bottom = u * 26.5f
        val step = u * 1.4f
        // Scrolling stops when the last row reaches the bottom: 30 rows of 1.4u need 42u, so with
        // 20.5u shown the limit is 21.5u.
        boardScroll = boardScroll.coerceAtMost((rows.size * step - (bottom - top)).coerceAtLeast(0f))
        cv.save()
        cv.clipRect(0f, top, width.toFloat(), bottom)
        rows.forEachIndexed { k, row ->
            val y = top + (k + 1) * step - boardScroll
            val color = if (row.isMe) tints[1] else Color.WHITE
            text(cv, "${row.rank}", u * 1.5f, y, u * 0.8f, color, left = true)
            text(cv, row.name + if (row.isMe) "  ${L.t("YOU")}" else "", u * 4f, y, u * 0.8f, color, left = true)
            text(cv, "${row.score}", u * 15f, y, u * 0.8f, color, left = true)
        }
        cv.restore()
    }

    /** Land, trails, pickups, runners and rings. */
    private fun drawBoard(cv: Canvas) {
        val c = cell
        val x0 = boardX
        val y0 = boardY
        paint.style = Paint.Style.FILL
        paint.color = 0xFF161C2E.toInt()
        cv.drawRect(x0, y0, x0 + c * grid.cols, y0 + c * grid.rows, paint)
        paint.isAntiAlias = false  // no seams between cells
        for (i in 0 until grid.cellCount) {
            val o = grid.owner[i].toInt()
            val t = grid.trail[i].toInt()
            if (o == 0 && t == 0) continue
            // Trail colour wins over land; land touching another owner or the edge is drawn
            // darker.
            paint.color = if (t != 0) shade(tints[t % tints.size], 0.95f)
                else shade(tints[o % tints.size], if (grid.exposure(i) > 0) 0.4f else 0.55f)
            val x = x0 + (i % grid.cols) * c
            val y = y0 + (i / grid.cols) * c
            cv.drawRect(x, y, x + c, y + c, paint)
        }
        paint.isAntiAlias = true
        for (p in pickups) {
            paint.style = Paint.Style.FILL
            paint.color = p.kind.tint
            cv.save()
            // Each pickup is a square 1.4 cells wide, rotated by its spin about the cell centre.
            cv.translate(x0 + (p.cell % grid.cols + 0.5f) * c, y0 + (p.cell / grid.cols + 0.5f) * c)
            cv.rotate(Math.toDegrees(p.spin.toDouble()).toFloat())
            cv.drawRect(-c * 0.7f, -c * 0.7f, c * 0.7f, c * 0.7f, paint)
            cv.restore()
        }
        for (r in runners) {
            if (!r.alive) continue
            val x = x0 + r.worldX(c)
            val y = y0 + r.worldY(c)
            paint.style = Paint.Style.FILL
            paint.color = r.tint
            cv.drawCircle(x, y, c * 0.8f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = c * 0.25f
            if (r.elite || r.isPlayer) {
                paint.color = Color.WHITE
                cv.drawCircle(x, y, c * 0.8f, paint)
            }
            if (r.isShielded) {
                paint.color = Charge.SHIELD.tint
                cv.drawCircle(x, y, c * 1.5f, paint)
            }
            // A queued turn shows as a dot 1.3 cells out in its direction.
            r.nextTurn?.let { (tx, ty) ->
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE
                cv.drawCircle(x + tx * c * 1.3f, y + ty * c * 1.3f, c * 0.3f, paint)
            }
        }
        paint.style = Paint.Style.STROKE
        for (ring in rings) {
            // k goes from 0 to 1 as life runs out, widening the radius from from towards to while
            // alpha fades.
            val k = 1f - ring.life / ring.maxLife
            paint.color = ring.color
            paint.alpha = (255 * ring.life / ring.maxLife).toInt()
            paint.strokeWidth = ring.width * c
            cv.drawCircle(x0 + ring.x * c, y0 + ring.y * c, (ring.from + (ring.to - ring.from) * k) * c, paint)
        }
        // Paint is shared, so alpha is restored for later draws.
        paint.alpha = 255
    }

    private fun drawPlay(cv: Canvas, cx: Float) {
        drawBoard(cv)
        val counts = grid.histogram()
        // Integer percent, rounded down: 700 of 2304 cells shows 30.
        val area = 100 * counts[player.id] / grid.cellCount
        text(cv, "${L.t("AREA")} $area%   ${L.t("KILLS")} ${player.kills}   ${L.t("WAVE")} $wave   ${L.t("BEST")} ${records.best}",
            cx, u * 1.4f, u * 0.8f)
        var x = u * 0.6f
        // Live runners are listed by land held, largest first, each with a swatch and a count.
        for ((r, n) in runners.filter { it.alive }.map { it to counts[it.id] }.sortedWith(PairSecondDescending())) {
            val label = if (r.isPlayer) "${L.t("YOU")} $n" else "$n"
            paint.style = Paint.Style.FILL
            paint.color = r.tint
            cv.drawRect(x, u * 2.1f, x + u * 0.7f, u * 2.8f, paint)
            text(cv, label, x + u * 0.9f, u * 2.75f, u * 0.7f, left = true)
            x += u * 1.6f + paint.measureText(label)
        }
        val bottom = boardY + cell * grid.rows
        player.buffLabel?.let { label ->
            val gauge = ((player.buffEnds - now) / player.buffSpan).coerceIn(0f, 1f)
            paint.style = Paint.Style.FILL
            paint.color = shade(player.buffTint, 0.45f)
            cv.drawRoundRect(u, bottom + u * 0.5f, u * 7f, bottom + u * 1.9f, u * 0.7f, u * 0.7f, paint)
            paint.color = player.buffTint
            cv.drawRoundRect(u, bottom + u * 0.5f, u + u * 6f * gauge, bottom + u * 1.9f, u * 0.7f, u * 0.7f, paint)
            text(cv, label, u * 4f, bottom + u * 1.5f, u * 0.8f, Color.BLACK)
        }
        if (player.trailCells.isNotEmpty()) {
            // Past 20 trail cells, the warning adds the get-home hint.
            val warn = L.t("EXPOSED") + if (player.trailCells.size > 20) " · ${L.t("GET_HOME")}" else ""
            text(cv, warn, u * 8f, bottom + u * 1.5f, u * 0.8f, 0xFFFF8A80.toInt(), left = true)
        }
        clearKey?.let {
            text(cv, L.t(it), cx, height * 0.42f, u * 1.6f, 0xFFB2FF59.toInt())
            text(cv, L.t("NEXT_WAVE"), cx, height * 0.42f + u * 2f, u * 1f)
        }
        demise?.let {
            paint.style = Paint.Style.FILL
            paint.color = 0xC0000000.toInt()
            // The death overlay dims the middle band of the screen under the result.
            cv.drawRect(0f, u * 9f, width.toFloat(), u * 27f, paint)
            text(cv, L.t(it), cx, u * 12f, u * 1.3f, 0xFFFF8A80.toInt())
            text(cv, "$runScore", cx, u * 16f, u * 3f)
            if (newRecord) text(cv, L.t("NEW_RECORD"), cx, u * 18f, u * 1f, 0xFFFFEB3B.toInt())
            text(cv, L.t("TAP_RETRY"), cx, u * 21.5f, u * 1f)
        }
    }

    /** A centred message for the match screens that have no board. */
    private fun message(cv: Canvas, cx: Float, vararg lines: String) {
        lines.forEachIndexed { k, s -> text(cv, s, cx, height * 0.4f + k * u * 2f, if (k == 0) u * 1.3f else u * 0.9f) }
    }

    // The countdown number is shown only while startIn is positive.
    private fun getReady(c: MatchClient) = L.t("GET_READY") + if (c.startIn > 0) " ${c.startIn}" else ""

    private fun drawMatch(cv: Canvas, cx: Float) {
        val c = client ?: return
        // Once stale, only the unreachable message is drawn; a tap then exits.
        if (stale) return message(cv, cx, L.t("UNREACHABLE"), L.t("TAP_EXIT"))
        when (val s = c.stage) {
            // Stages before play, and failures, get a plain message instead of the board.
            MatchClient.Stage.Connecting -> return message(cv, cx, L.t("LOADING"))
            is MatchClient.Stage.Queued -> return message(cv, cx, "${L.t("WAITING")} ${s.waiting}/${s.need}",
                if (roomCode.isNotEmpty()) "${L.t("ROOM")} $roomCode" else "")
            is MatchClient.Stage.Countdown -> return message(cv, cx, getReady(c))
            is MatchClient.Stage.Failed -> return message(cv, cx, s.reason, L.t("TAP_EXIT"))
            is MatchClient.Stage.Closed -> return message(cv, cx, s.reason, L.t("TAP_EXIT"))
            else -> drawBoard(cv)
        }
        val wins = c.wins
        var x = u * 0.6f
        // Slot 0 is skipped; each later slot shows its colour and win count.
        for (slot in 1 until wins.size) {
            paint.style = Paint.Style.FILL
            paint.color = tints[slot % tints.size]
            cv.drawRect(x, u * 0.7f, x + u * 0.8f, u * 1.5f, paint)
            text(cv, "${wins[slot]}", x + u, u * 1.45f, u * 0.8f, left = true)
            x += u * 2.4f
        }
        // Share of the board held by the local slot, as an integer percent.
        val share = 100 * grid.count(c.slot) / grid.cellCount
        text(cv, "${L.t("AREA")} $share% / ${(c.areaTarget * 100).toInt()}%", cx, u * 2.8f, u * 0.8f)
        when (val s = c.stage) {
            is MatchClient.Stage.Playing -> {
                // A start countdown can still show over the board while Playing.
                if (c.startIn > 0) text(cv, getReady(c), cx, height * 0.4f, u * 1.6f)
                if (downText.isNotEmpty()) text(cv, downText, cx, height * 0.5f, u * 1.1f, 0xFFFF8A80.toInt())
            }
            is MatchClient.Stage.RoundOver -> {
                text(cv, L.t(if (s.winner == c.slot) "ROUND_WON" else "ROUND_LOST"), cx, height * 0.4f, u * 1.6f)
                // The seconds left are rounded up, so 0.2 shows as 1.
                text(cv, "${L.t("NEXT_ROUND")} ${ceil(c.nextRoundIn).toInt()}", cx, height * 0.4f + u * 2f, u * 1f)
            }
            is MatchClient.Stage.MatchOver -> {
                text(cv, L.t(if (s.winner == c.slot) "MATCH_WON" else "MATCH_LOST"), cx, height * 0.4f, u * 1.8f, 0xFFFFEB3B.toInt())
                text(cv, L.t("TAP_EXIT"), cx, height * 0.4f + u * 2.2f, u * 1f)
            }
            else -> {}
        }
    }
}
