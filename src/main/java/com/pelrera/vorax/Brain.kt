/*
 * Picks the next unit step for a computer-controlled runner each time it enters a cell. When the
 * runner stands on its own land with no trail, it decides afresh. It may chase a rival trail lying
 * inside its land, or, by chance, an exposed rival trail within reach; otherwise it queues a
 * three-leg loop out, sideways and back. The hunt target, the queued legs and the returning flag
 * carry over between calls until the runner is home again or reset is called.
 */
package com.pelrera.vorax

import kotlin.math.abs
import kotlin.random.Random

class Brain {

    /**
     * Chance from 0 to 1, drawn once per new plan, of hunting an exposed trail before looping.
     */
    var aggression = 0.35f
    /**
     * Trail length that, once exceeded, cancels the plan and sends the runner home.
     */
    var daring    = 34
    /**
     * An exposed trail cell counts as prey only when strictly closer than this Manhattan distance.
     */
    var reach     = 26

    private var huntTarget: Pair<Int, Int>? = null

    private val plan = ArrayDeque<Leg>()
    /**
     * When set, the runner heads for its nearest owned cell; it is cleared when the runner stands
     * on own land with no trail, or by reset.
     */
    private var returning = false

    fun reset() {
        plan.clear()
        returning = false
        huntTarget = null
    }

    fun nextDirection(me: Runner, grid: Grid, rivals: List<Runner>): Pair<Int, Int> {
        val onHome = grid.ownerAt(me.x, me.y) == me.id

        // Standing home without a trail means the last loop closed; a plan still queued from
        // earlier is kept rather than rebuilt.
        if (onHome && me.trailCells.isEmpty()) {
            returning = false
            huntTarget = null
            if (plan.isEmpty()) buildPlan(me, grid, rivals)
        }

        if (me.trailCells.size > daring) {
            returning = true
            plan.clear()
        }

        // The chase continues while any trail, the runner's own included, lies on the target; once
        // it is gone the runner heads home.
        huntTarget?.let { target ->
            if (grid.trailAt(target.first, target.second) != 0) {
                return step(target, me, grid)
            }
            huntTarget = null
            returning = true
        }

        if (returning) {
            // nearestOwned looks only 14 rings out, so beyond that the runner aims at its home
            // coordinates.
            val home = grid.nearestOwned(me.id, me.x, me.y) ?: (me.homeX to me.homeY)
            return step(home, me, grid)
        }

        // Each call spends one step of the front leg and drops legs that are used up; legs of 7, 5
        // and 9 steps give 21 moves.
        while (plan.isNotEmpty()) {
            val leg = plan.first()
            if (leg.steps > 0) {
                leg.steps--
                return safest(leg.dx to leg.dy, me, grid)
            }
            plan.removeFirst()
        }
        returning = true
        return safest(me.dx to me.dy, me, grid)
    }

    private fun buildPlan(me: Runner, grid: Grid, rivals: List<Runner>) {
        val intruder = intruderInOwnLand(me, grid, rivals)
        if (intruder != null) {
            huntTarget = intruder
            return
        }

        if (Random.nextFloat() < aggression) {
            val prey = closestExposedTrail(me, grid, rivals)
            if (prey != null) {
                huntTarget = prey
                return
            }
        }

        val depth = (5..12).random()
        val width = (4..9).random()
        val out = outwardDirection(me, grid)
        val side: Pair<Int, Int> =
            if (out.second == 0) 0 to (if (Random.nextBoolean()) 1 else -1)
            else (if (Random.nextBoolean()) 1 else -1) to 0

        // Loop out, sideways, and back a little deeper to close the area
        plan.clear()
        plan.addLast(Leg(out.first, out.second, depth))
        plan.addLast(Leg(side.first, side.second, width))
        plan.addLast(Leg(-out.first, -out.second, depth + 2))
        returning = false
    }

    /**
     * Takes the first axis, in random order, whose next six cells all lie inside with at least
     * three not owned; failing that, any axis whose fifth cell is inside, and (0, 1) only if none
     * is.
     */
    private fun outwardDirection(me: Runner, grid: Grid): Pair<Int, Int> {
        val candidates = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).shuffled()
        candidates.forEach { (ax, ay) ->
            var cx = me.x; var cy = me.y
            var free = 0
            var ok = true
            repeat(6) {
                cx += ax; cy += ay
                if (!grid.inside(cx, cy)) { ok = false }
                else if (grid.ownerAt(cx, cy) != me.id) free++
            }
            if (ok && free >= 3) return ax to ay
        }
        return candidates.firstOrNull { (ax, ay) ->
            grid.inside(me.x + ax * 5, me.y + ay * 5)
        } ?: (0 to 1)
    }

    private fun closestExposedTrail(me: Runner, grid: Grid, rivals: List<Runner>): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        var bestDist = reach
        for (rival in rivals) {
            if (rival.id == me.id || !rival.alive || rival.isShielded) continue
            if (rival.trailCells.isEmpty()) continue

            var victimHit: Pair<Int, Int>? = null
            var victimHitDist = Int.MAX_VALUE
            for (cell in rival.trailCells) {
                val cx = cell % grid.cols
                val cy = cell / grid.cols
                val d = abs(cx - me.x) + abs(cy - me.y)
                if (d < victimHitDist) { victimHitDist = d; victimHit = cx to cy }
            }
            val strike = victimHit ?: continue
            if (victimHitDist >= bestDist) continue

            val victimHome = grid.nearestOwned(rival.id, rival.x, rival.y)
            val victimEscape = victimHome?.let {
                abs(it.first - rival.x) + abs(it.second - rival.y)
            } ?: 99
            // E.g. a victim 3 steps from its land and a hit 6 away: 3 + 2 < 6, so the victim is
            // judged to get home first.
            val victimGetsHomeFirst = victimEscape + 2 < victimHitDist

            // If the victim would get home first, cut at the trail's start; otherwise aim ahead of it
            val cutSpot: Pair<Int, Int> = if (victimGetsHomeFirst) {
                val first = rival.trailCells[0]
                (first % grid.cols) to (first / grid.cols)
            } else {
                val fx = rival.x + rival.dx * 2
                val fy = rival.y + rival.dy * 2
                if (grid.trailAt(fx, fy) == rival.id) fx to fy else strike
            }
            best = cutSpot
            bestDist = victimHitDist
        }
        return best
    }

    private fun intruderInOwnLand(me: Runner, grid: Grid, rivals: List<Runner>): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        var bestDist = 22
        for (rival in rivals) {
            if (rival.id == me.id || !rival.alive || rival.isShielded) continue
            for (cell in rival.trailCells) {
                val cx = cell % grid.cols
                val cy = cell / grid.cols
                if (grid.ownerAt(cx, cy) != me.id) continue
                val d = abs(cx - me.x) + abs(cy - me.y)
                if (d < bestDist) { bestDist = d; best = cx to cy }
            }
        }
        return best
    }

    /**
     * Moves along the axis with the larger gap, ties going to x; e.g. a gap of (3, -3) gives (1,
     * 0). A move equal to the current heading skips the safety check.
     */
    private fun step(target: Pair<Int, Int>, me: Runner, grid: Grid): Pair<Int, Int> {
        val dx = target.first - me.x
        val dy = target.second - me.y
        val preferred: Pair<Int, Int> =
            if (abs(dx) >= abs(dy)) {
                if (dx == 0) 0 to (if (dy > 0) 1 else -1)
                else (if (dx > 0) 1 else -1) to 0
            } else {
                0 to (if (dy > 0) 1 else -1)
            }
        if (preferred == me.dx to me.dy) return preferred
        return safest(preferred, me, grid)
    }

    /**
     * Tries the preferred move, then the current heading, then the four axes in random order. It
     * skips a zero move and a reversal, and takes the first inside cell without its own trail; if
     * none qualifies, it keeps the heading.
     */
    private fun safest(preferred: Pair<Int, Int>, me: Runner, grid: Grid): Pair<Int, Int> {
        val order = mutableListOf<Pair<Int, Int>>(preferred, me.dx to me.dy)
        order.addAll(listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1).shuffled())
        for ((ax, ay) in order) {
            if (ax == 0 && ay == 0) continue
            if (ax == -me.dx && ay == -me.dy) continue
            val nx = me.x + ax
            val ny = me.y + ay
            if (grid.inside(nx, ny) && grid.trailAt(nx, ny) != me.id) return ax to ay
        }
        return me.dx to me.dy
    }

    private class Leg(val dx: Int, val dy: Int, var steps: Int)
}
