/*
 * Holds a board as two flat byte arrays indexed y * cols + x: the owning id of each cell and the
 * id of any trail on it, 0 meaning none. Runners' moves write trails one cell at a time, and claim
 * then turns a closed trail and whatever it encloses into land. The remaining methods erase,
 * convert or wipe cells by id, or count, search and sample them.
 */
package com.pelrera.vorax

import kotlin.math.abs

class Grid(val cols: Int, val rows: Int) {
    val owner = ByteArray(cols * rows)
    val trail = ByteArray(cols * rows)

    val cellCount: Int get() = cols * rows

    /**
     * No bounds check; callers test inside first or pass indices already known to be valid.
     */
    fun index(x: Int, y: Int) = y * cols + x
    fun inside(x: Int, y: Int) = x in 0 until cols && y in 0 until rows

    /**
     * Off-board reads give 0, so the outside looks neutral and trailless.
     */
    fun ownerAt(x: Int, y: Int) = if (inside(x, y)) owner[index(x, y)].toInt() else 0
    fun trailAt(x: Int, y: Int) = if (inside(x, y)) trail[index(x, y)].toInt() else 0

    fun markTrail(id: Int, x: Int, y: Int) {
        if (inside(x, y)) trail[index(x, y)] = id.toByte()
    }

    fun wipeTrail(id: Int) {
        for (i in trail.indices) if (trail[i].toInt() == id) trail[i] = 0
    }

    /**
     * Gives id every cell in a (2r+1)-wide square, clipped at the edges, and clears the trails
     * there: radius 2 covers up to 25 cells.
     */
    fun stamp(id: Int, x: Int, y: Int, radius: Int) {
        for (dy in -radius..radius)
            for (dx in -radius..radius) {
                val xx = x + dx
                val yy = y + dy
                if (inside(xx, yy)) {
                    val i = index(xx, yy)
                    owner[i] = id.toByte()
                    trail[i] = 0
                }
            }
    }

    fun erase(id: Int) {
        for (i in owner.indices) {
            if (owner[i].toInt() == id) owner[i] = 0
            if (trail[i].toInt() == id) trail[i] = 0
        }
    }

    /**
     * Returns the cells newly owned: trail cells not yet id's, plus every cell the border flood
     * cannot reach.
     */
    fun claim(id: Int, trailCells: List<Int>): Int {
        if (trailCells.isEmpty()) return 0
        var gained = 0
        for (i in trailCells) {
            if (owner[i].toInt() != id) { owner[i] = id.toByte(); gained++ }
            trail[i] = 0
        }
        // Flood-fill from the border through foreign cells; whatever is not reached is enclosed
        val reachable = BooleanArray(owner.size)
        val queue = ArrayDeque<Int>()
        fun seed(x: Int, y: Int) {
            val i = index(x, y)
            if (owner[i].toInt() != id && !reachable[i]) { reachable[i] = true; queue.addLast(i) }
        }
        // Border cells already owned by id are not seeds, so own land walls off the fill.
        for (x in 0 until cols) { seed(x, 0); seed(x, rows - 1) }
        for (y in 0 until rows) { seed(0, y); seed(cols - 1, y) }
        while (queue.isNotEmpty()) {
            // Taking from the back makes the search depth-first; only which cells get reached
            // matters.
            val i = queue.removeLast()
            val x = i % cols
            val y = i / cols
            if (x > 0) { val n = i - 1; if (owner[n].toInt() != id && !reachable[n]) { reachable[n] = true; queue.addLast(n) } }
            if (x < cols - 1) { val n = i + 1; if (owner[n].toInt() != id && !reachable[n]) { reachable[n] = true; queue.addLast(n) } }
            if (y > 0) { val n = i - cols; if (owner[n].toInt() != id && !reachable[n]) { reachable[n] = true; queue.addLast(n) } }
            if (y < rows - 1) { val n = i + cols; if (owner[n].toInt() != id && !reachable[n]) { reachable[n] = true; queue.addLast(n) } }
        }
        // Unreached cells, rival land included, become id's; e.g. a ring of 8 new trail cells
        // around one neutral cell gains 9.
        for (i in owner.indices) {
            if (owner[i].toInt() != id && !reachable[i]) {
                owner[i] = id.toByte()
                trail[i] = 0
                gained++
            }
        }
        return gained
    }

    fun reconcileTrails(expected: Map<Int, Set<Int>>): Int {
        var removed = 0
        for (i in trail.indices) {
            val id = trail[i].toInt()
            // Ids missing from the map lose every trail cell.
            if (id != 0 && i !in (expected[id] ?: emptySet())) { trail[i] = 0; removed++ }
        }
        return removed
    }

    fun setOwnerDirect(id: Int, index: Int) {
        if (index in owner.indices) owner[index] = id.toByte()
    }

    fun convert(indices: List<Int>, id: Int) {
        for (i in indices) { owner[i] = id.toByte(); trail[i] = 0 }
    }

    fun wipeTrails(x: Int, y: Int, radius: Int): Set<Int> {
        val ids = HashSet<Int>()
        for (dy in -radius..radius)
            for (dx in -radius..radius) {
                // A disc: with radius 6, offset (4, 5) is skipped since 16 + 25 > 36.
                if (dx * dx + dy * dy > radius * radius) continue
                val xx = x + dx
                val yy = y + dy
                if (inside(xx, yy)) {
                    val i = index(xx, yy)
                    if (trail[i].toInt() != 0) { ids.add(trail[i].toInt()); trail[i] = 0 }
                }
            }
        return ids
    }

    fun exposure(i: Int): Int {
        val id = owner[i].toInt()
        if (id == 0) return 0
        val x = i % cols
        val y = i / cols
        var count = 0
        // Counts sides touching the edge or another owner; 0 for neutral cells and 4 for a lone
        // cell.
        if (x == 0 || owner[i - 1].toInt() != id) count++
        if (x == cols - 1 || owner[i + 1].toInt() != id) count++
        if (y == 0 || owner[i - cols].toInt() != id) count++
        if (y == rows - 1 || owner[i + cols].toInt() != id) count++
        return count
    }

    fun clearCells(indices: List<Int>) {
        for (i in indices) { owner[i] = 0; trail[i] = 0 }
    }

    fun histogram(): IntArray {
        val counts = IntArray(8)
        // Indexed by id; only ids 1 to 7 are counted.
        for (o in owner) if (o in 1..7) counts[o.toInt()]++
        return counts
    }

    fun count(id: Int): Int = owner.count { it.toInt() == id }

    /**
     * Scans square rings outward to maxRadius and returns the Manhattan-closest owned cell of the
     * first ring that has one.
     */
    fun nearestOwned(id: Int, fromX: Int, fromY: Int, maxRadius: Int = 14): Pair<Int, Int>? {
        if (ownerAt(fromX, fromY) == id) return fromX to fromY
        // Search square rings of growing radius around the start
        for (r in 1..maxRadius) {
            var best: Pair<Int, Int>? = null
            var bestDist = Int.MAX_VALUE
            fun consider(dx: Int, dy: Int) {
                val xx = fromX + dx
                val yy = fromY + dy
                if (inside(xx, yy) && owner[index(xx, yy)].toInt() == id) {
                    val d = abs(dx) + abs(dy)
                    if (d < bestDist) { bestDist = d; best = xx to yy }
                }
            }
            for (d in -r..r) { consider(d, r); consider(d, -r) }
            for (d in (-r + 1) until r) { consider(r, d); consider(-r, d) }
            if (best != null) return best
        }
        return null
    }

    /**
     * Makes 80 random tries inside the margin, so it can return null while neutral cells remain.
     */
    fun randomNeutralCell(margin: Int = 4): Pair<Int, Int>? {
        repeat(80) {
            val x = (margin until cols - margin).random()
            val y = (margin until rows - margin).random()
            if (owner[index(x, y)].toInt() == 0 && trail[index(x, y)].toInt() == 0) return x to y
        }
        return null
    }
}
