/*
 * Unit tests of the game rules on small boards built by hand, with no activity: claiming land on
 * Grid, trail wiping, lookups of nearest land and exposure, Runner steering and speed, Brain's
 * choice of direction, and the version and name checks of RemoteConfig and Online.
 */
package com.pelrera.vorax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that play rests on: Grid, Runner and Brain, and the server-side checks. */
class RulesTest {
    @Test
    fun claimTakesTheTrailAndWhatItEnclosesButNeverTheBorder() {
        val g = Grid(10, 10)
        g.stamp(1, 2, 2, 1)
        val trail = listOf(4 to 2, 5 to 2, 5 to 3, 5 to 4, 4 to 4).map { (x, y) -> g.markTrail(1, x, y); g.index(x, y) }
        assertEquals(0, g.claim(1, emptyList()))
        // The 5 trail cells plus (4, 3), which is closed in between the trail and the home column
        // x = 3, make 6.
        assertEquals(6, g.claim(1, trail))
        assertEquals(1, g.ownerAt(4, 3))
        assertTrue(g.trail.all { it.toInt() == 0 })

        val edge = Grid(5, 5)
        edge.stamp(1, 2, 2, 2)
        edge.setOwnerDirect(0, edge.index(0, 2))
        edge.setOwnerDirect(0, edge.index(2, 2))
        // The 5 by 5 grid is all home, and the claim refills the hole at (2, 2) but not (0, 2) on
        // the border, so the count is 1.
        assertEquals(1, edge.claim(1, listOf(edge.index(4, 4))))
        assertEquals(0, edge.ownerAt(0, 2))
        assertEquals(1, edge.ownerAt(2, 2))
    }

    @Test
    fun trailsAreWipedInADiscAndReconciledById() {
        val g = Grid(10, 10)
        g.markTrail(2, 2, 0)
        g.markTrail(3, 2, 2)
        // (2, 0) lies at distance 2 from the centre and is wiped, while (2, 2) lies about 2.83
        // away and stays.
        assertEquals(setOf(2), g.wipeTrails(0, 0, 2))
        assertEquals(3, g.trailAt(2, 2))
        g.markTrail(2, 1, 1)
        g.markTrail(2, 5, 5)
        // Each trail cell not listed under its id is cleared: (5, 5) for id 2, and (2, 2) for id
        // 3, which is absent from the map, so the result is 2.
        assertEquals(2, g.reconcileTrails(mapOf(2 to setOf(g.index(1, 1)))))
        assertEquals(2, g.trailAt(1, 1))
        assertEquals(0, g.trailAt(2, 2) + g.trailAt(5, 5))
    }

    @Test
    fun nearestOwnedAndExposureLookAround() {
        val g = Grid(20, 20)
        g.stamp(1, 10, 10, 1)
        assertEquals(9 to 9, g.nearestOwned(1, 5, 5))
        assertNull(g.nearestOwned(1, 0, 0, 3))
        assertEquals(0, g.exposure(g.index(10, 10)))
        // Exposure counts the four side neighbours not held by the cell's owner, so the home
        // corner (9, 9) has two: (8, 9) and (9, 8).
        assertEquals(2, g.exposure(g.index(9, 9)))
        g.setOwnerDirect(2, g.index(0, 0))
        assertEquals(4, g.exposure(g.index(0, 0)))
        assertEquals(0, g.exposure(g.index(5, 5)))
    }

    @Test
    fun steeringQueuesTwoTurnsAndRefusesReversals() {
        val r = Runner(1, isPlayer = true, 0, 5, 5, 6f)
        assertFalse(r.steer(0, 1))
        assertFalse(r.steer(0, -1))
        assertTrue(r.steer(1, 0))
        assertFalse(r.steer(-1, 0))
        assertTrue(r.steer(0, -1))
        assertTrue(r.steer(1, 0))
        assertEquals(0 to -1, r.nextTurn)
        r.applyQueuedTurn()
        assertEquals(0 to -1, r.dx to r.dy)
    }

    @Test
    fun speedStacksBoostsAndHalvesWhenSlowed() {
        val r = Runner(2, isPlayer = false, 0, 5, 5, 6f)
        r.boostUntil = 5f
        r.boostStacks = 5
        // Five stacks make 15, which is 2.5 times the base of 6. Slowing halves that to 7.5, and
        // at time 5 both timers have lapsed.
        assertEquals(15f, r.speed(1f))
        r.slowUntil = 5f
        assertEquals(7.5f, r.speed(1f))
        assertEquals(6f, r.speed(5f))
    }

    @Test
    fun brainTurnsHomeAfterALongTrailAndNeverIntoTheRimOrBack() {
        val g = Grid(20, 20)
        g.stamp(1, 10, 5, 1)
        val me = Runner(1, isPlayer = false, 0, 10, 15, 5f).apply { dx = 1; dy = 0 }
        repeat(35) { me.trailCells.add(g.index(10, 16)) }
        assertEquals(0 to -1, Brain().nextDirection(me, g, listOf(me)))

        val corner = Runner(1, isPlayer = false, 0, 0, 0, 5f).apply { dx = 0; dy = -1; trailCells.add(g.index(0, 1)) }
        assertEquals(1 to 0, Brain().nextDirection(corner, g, listOf(corner)))
        g.markTrail(1, 1, 0)
        assertEquals(0 to -1, Brain().nextDirection(corner, g, listOf(corner)))
    }

    @Test
    fun brainHuntsATrailInsideItsLand() {
        val g = Grid(20, 20)
        g.stamp(1, 10, 10, 3)
        val me = Runner(1, isPlayer = false, 0, 10, 10, 5f)
        val intruder = Runner(2, isPlayer = false, 0, 13, 10, 5f).apply { trailCells.add(g.index(12, 10)) }
        g.markTrail(2, 12, 10)
        assertEquals(1 to 0, Brain().nextDirection(me, g, listOf(me, intruder)))
    }

    @Test
    fun versionsCompareFieldByFieldAndNamesAreCleaned() {
        assertTrue(RemoteConfig.isOlder("1.0", "2.0"))
        assertTrue(RemoteConfig.isOlder("0.5", "0.5.2"))
        assertFalse(RemoteConfig.isOlder("1.10", "1.9"))
        assertFalse(RemoteConfig.isOlder("1.0", "1.0"))
        assertFalse(RemoteConfig.isOlder("1.0", ""))
        // Letters are upper-cased, other characters are dropped, and the result is cut to 8, so
        // ABCD12345XYZ becomes ABCD1234.
        assertEquals("ABCD1234", Online.clean("ab-c d12345xyz"))
    }
}
