/*
 * Plays online matches through the activity's GameView against the Relay, with extra MatchClient
 * connections as the other players. Each test enters the lobby through lobby(), queues by pressing
 * buttons, adds opponents with other() and then polls with waitUntil, which runs the game loop in
 * real time so the network threads keep pace. close() disconnects the extra players before it
 * closes the activity.
 */
package com.pelrera.vorax

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatchTest {
    private val app = App()
    private val game get() = app.game
    private val stage get() = game.client?.stage
    private val others = ArrayList<MatchClient>()

    @After
    fun close() {
        others.forEach { it.disconnect() }
        app.close()
    }

    /** A second player, in the test, that connects and never steers. */
    private fun other(name: String, room: String = "") = MatchClient(name, 2, room).also { others += it; it.connect() }

    /**
     * Setting the name first makes the multiplayer button lead straight to LOBBY rather than to
     * the NAME screen that an empty name brings up.
     */
    private fun lobby(name: String) {
        Online.name = name
        app.press(RemoteConfig.multiplayerCaption)
        assertEquals(GameView.Screen.LOBBY, game.screen)
    }

    @Test
    fun aQuickMatchIsPlayedToItsEnd() {
        lobby("QUICK")
        app.press(L.t("QUICK_MATCH"))
        app.waitUntil { stage is MatchClient.Stage.Queued }
        other("RIVAL")
        app.waitUntil { stage is MatchClient.Stage.Playing && game.client!!.startIn == 0 && game.runners.size == 2 }
        val client = game.client!!
        assertEquals(client.cols, game.grid.cols)
        // The Relay stamps each start with radius 1, so the player's home is 3 by 3, which is 9
        // cells.
        assertEquals(9, game.grid.count(client.slot))
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        app.waitUntil { game.runners.single { it.isPlayer }.dx == 1 }
        // seen must keep its old x after the client's snapshot moves on, so snapshotRunners is
        // expected to hand out fresh runners rather than change the ones already returned.
        val seen = client.snapshotRunners().getValue(client.slot)
        val x = seen.x
        app.waitUntil { client.snapshotRunners()[client.slot]?.x != x }
        assertEquals(x, seen.x)
        app.waitUntil(60) { stage is MatchClient.Stage.MatchOver }
        app.run(0.1)
        // The Relay rates only connections that sent a name, and it keeps ratings from earlier
        // tests, so QUICK is looked for within the top 100.
        assertTrue(app.ask("""{"t":"top","limit":100}""").contains("\"QUICK\""))
        app.tap(10f, 10f)
        assertEquals(GameView.Screen.MENU, game.screen)
        assertNull(game.client)
    }

    @Test
    fun roomsAreJoinedByTheirCode() {
        lobby("HOST")
        app.press(L.t("CREATE_ROOM"))
        app.press("2")
        app.press(L.t("START"))
        app.waitUntil { stage is MatchClient.Stage.Queued }
        other("GUEST", game.roomCode)
        app.waitUntil { stage is MatchClient.Stage.Playing }

        app.key(KeyEvent.KEYCODE_BACK)
        val host = other("OWNER", "Q7Z9")
        app.waitUntil { host.stage is MatchClient.Stage.Queued }
        app.press(RemoteConfig.multiplayerCaption)
        app.press(L.t("JOIN_CODE"))
        listOf(KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER).forEach { app.key(it) }
        assertEquals("Q7Z9", game.roomCode)
        app.waitUntil { stage is MatchClient.Stage.Playing && host.stage is MatchClient.Stage.Playing }
    }

    @Test
    fun leavingAMatchMakesNoNewConnection() {
        lobby("LEAVER")
        app.press(L.t("QUICK_MATCH"))
        app.waitUntil { stage is MatchClient.Stage.Queued }
        val accepted = app.relay.accepted.get()
        assertTrue(app.key(KeyEvent.KEYCODE_BACK))
        assertEquals(GameView.Screen.MENU, game.screen)
        app.waitUntil(3) { Thread.getAllStackTraces().keys.none { it.name == "vorax-net" } }
        // Two more seconds give any reconnect attempt time to reach the relay before the count is
        // compared.
        Thread.sleep(2000)
        assertEquals(accepted, app.relay.accepted.get())
    }
}
