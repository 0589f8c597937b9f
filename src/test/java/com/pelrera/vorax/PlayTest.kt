/*
 * Plays single-player runs against AI rivals on a 48-column board, driven by key presses and the
 * Robolectric clock. Each test starts a run with play(), which parks the rivals so that only the
 * player moves. It then sets grid cells or runner fields directly and advances the loop with
 * runUntil or run until the expected outcome. rivals is recomputed on each read, so it follows
 * each new wave.
 */
package com.pelrera.vorax

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayTest {
    /**
     * This is a var so that the autoplay test can swap in an activity launched with other extras.
     */
    private var app = App()
    private val game get() = app.game
    private val rivals get() = game.runners.filter { !it.isPlayer }

    @After
    fun close() = app.close()

    /** Starts a run from the menu and parks the rivals. */
    private fun play() {
        app.press(L.t("PLAY_AI"))
        park()
    }

    /** Holds the rivals still in the bottom-left corner, out of the player's way, and gives the player its whole home back. */
    private fun park() {
        rivals.forEachIndexed { k, r ->
            game.grid.erase(r.id)
            // Rival k sits at x = 5 + 4k on row 42, so three rivals land on 5, 9 and 13, each with
            // a 3 by 3 home.
            r.x = 5 + 4 * k
            r.y = 42
            r.baseSpeed = 0f
            game.grid.stamp(r.id, r.x, r.y, 1)
        }
        // Radius 2 around (24, 24) restores the player's 5 by 5 home over 22..26, the 25 cells
        // that the counts below start from.
        game.grid.stamp(1, 24, 24, 2)
    }

    /** From the home square (22..26) out to the right, up and back left: a loop around 27..29 x 23..24. */
    private fun loop() {
        val p = game.player
        app.key(KeyEvent.KEYCODE_D)
        app.runUntil { p.x == 29 }
        app.key(KeyEvent.KEYCODE_W)
        app.runUntil { p.y == 23 }
        app.key(KeyEvent.KEYCODE_A)
        app.runUntil { p.trailCells.isEmpty() }
    }

    @Test
    fun steeringByKeysClaimsTheLoopAndOustsWhatItEncloses() {
        play()
        val rival = rivals[0]
        game.grid.erase(rival.id)
        rival.x = 28
        rival.y = 23
        game.grid.stamp(rival.id, 28, 23, 0)
        loop()
        // The loop adds 16 cells to the 25-cell home.
        assertEquals(25 + 16, game.grid.count(1))
        assertEquals(1, game.grid.ownerAt(28, 24))
        // The rival enclosed by the loop is ousted and counts as the player's kill.
        assertFalse(rival.alive)
        assertEquals(1, game.player.kills)
        assertTrue(game.player.alive)
    }

    @Test
    fun hittingTheRimEndsTheRunAndRecordsIt() {
        play()
        loop()
        // No key is pressed after the loop, so the player runs on to the left until it meets the
        // rim.
        app.runUntil { game.demise != null }
        assertEquals("DEATH_WALL", game.demise)
        assertEquals(16, game.records.best)
        assertEquals("DEATH_WALL", game.records.lastDemise)
        app.tap(10f, 10f)
        assertNull(game.demise)
        assertEquals(GameView.Screen.PLAY, game.screen)
        park()
        app.runUntil { game.demise != null }
        // The second run gains nothing, so the best stays at 16 from the first run.
        assertEquals(16, game.records.best)
        app.press(L.t("EXIT"))
        assertEquals(GameView.Screen.MENU, game.screen)
    }

    @Test
    fun crossingALineCutsItUnlessShielded() {
        play()
        val (shielded, open) = rivals
        // A shield that lasts until 100 outlasts the test, so crossing this rival's line must not
        // cut it.
        shielded.shieldUntil = 100f
        for (x in 20..28) {
            game.grid.markTrail(shielded.id, x, 28); shielded.trailCells.add(game.grid.index(x, 28))
            game.grid.markTrail(open.id, x, 30); open.trailCells.add(game.grid.index(x, 30))
        }
        app.runUntil { !open.alive }
        assertTrue(shielded.alive)
        assertEquals(1, game.player.kills)
        assertEquals(0, game.grid.count(open.id))
        // The cut rival's 9-cell home passes to the player, giving 25 + 9, and its line is wiped
        // rather than taken.
        assertEquals(25 + 9, game.grid.count(1))
        assertTrue(game.grid.trail.none { it.toInt() == open.id })
    }

    @Test
    fun pickupsApplyTheirCharge() {
        play()
        val p = game.player
        val rival = rivals[0]
        /** Drops [kind], puts the player just above it heading down, and stops it there once taken. */
        fun take(kind: GameView.Charge, beside: (Int) -> Unit = {}) {
            val cell = game.dropPickup(kind)!!
            beside(cell)
            // cell % 48 and cell / 48 turn the index into x and y on the 48-column board, and the
            // player starts one row above the pickup, heading down at speed 6.
            p.x = cell % 48; p.y = cell / 48 - 1; p.dx = 0; p.dy = 1; p.progress = 0f; p.baseSpeed = 6f
            app.runUntil { game.grid.index(p.x, p.y) == cell }
            p.baseSpeed = 0f
        }
        take(GameView.Charge.SLOW)
        assertEquals("SLOW", p.buffLabel)
        assertTrue(rivals.all { it.slowUntil > 0f } && p.slowUntil == 0f)
        take(GameView.Charge.BOOST)
        take(GameView.Charge.BOOST)
        assertEquals(2, p.boostStacks)
        // A rival line three cells to the right of the pickup is expected to fall within the
        // blast, which ousts that rival as the player's kill.
        take(GameView.Charge.BLAST) { cell ->
            game.grid.markTrail(rival.id, cell % 48 + 3, cell / 48)
            rival.trailCells.add(cell + 3)
        }
        assertFalse(rival.alive)
        assertEquals(1, p.kills)
        take(GameView.Charge.SHIELD)
        assertTrue(p.isShielded)
        // The shield is expected to run out within 6.1 s, after which shieldUntil is reset to 0.
        app.run(6.1)
        assertEquals(0f, p.shieldUntil)
    }

    @Test
    fun aClearedWaveBringsTheNextAndAnEliteFromWaveThree() {
        play()
        rivals.forEach { it.alive = false }
        app.run(2.0)
        assertEquals(1, game.wave)
        app.run(0.6)
        assertEquals(2, game.wave)
        assertEquals(3, rivals.size)
        // A 35 by 35 square of 1225 cells is expected to be enough land to clear wave 2.
        game.grid.stamp(1, 24, 24, 17)
        app.run(2.7)
        assertEquals(3, game.wave)
        val elite = rivals[0]
        assertTrue(elite.elite && elite.baseSpeed == 6f && elite.brain!!.aggression == 0.6f)
        assertFalse(rivals[1].elite)
        // The new wave is played on a fresh board: the player holds only its new home.
        assertEquals(25, game.grid.count(1))
        park()
        app.run(3.0)
        assertEquals(3, game.wave)
    }

    @Test
    fun autoplayRunsAtOnceSteeredByItsBrain() {
        app.close()
        app = App("autoplay" to true)
        assertEquals(GameView.Screen.PLAY, game.screen)
        assertNotNull(game.player.brain)
        park()
        // Left alone, the player would run straight into the rim; its Brain loops back home.
        app.runUntil(20.0) { game.grid.count(1) > 25 || game.demise != null }
        assertNotEquals("DEATH_WALL", game.demise)
    }
}
