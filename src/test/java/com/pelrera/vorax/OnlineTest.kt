/*
 * Covers the online features against the Relay: claiming a name, the world rating, and the
 * switches that RemoteConfig reads from /config. Tests change the relay's settings, then force
 * RemoteConfig.refresh and wait for the new values. The relay is shared by the whole JVM, so
 * close() puts its settings back before the next test starts.
 */
package com.pelrera.vorax

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineTest {
    private val app = App()
    private val game get() = app.game

    @After
    fun close() {
        app.relay.settings.putAll(mapOf("multiplayer" to "true", "notice" to "", "minVersion" to ""))
        RemoteConfig.refresh(force = true)
        app.waitUntil { RemoteConfig.multiplayerEnabled && !RemoteConfig.updateRequired }
        app.close()
    }

    private fun claim(name: String) {
        // Eight deletes clear a name of up to 8 characters, the longest the Relay accepts.
        repeat(8) { app.press(L.t("DELETE")) }
        name.forEach { app.press("$it") }
        app.press(L.t("CLAIM"))
    }

    @Test
    fun claimingANameShowsEachOutcome() {
        // HOLDER is claimed on a separate connection that gets its own secret, so the app's later
        // claim of that name is answered TAKEN.
        app.ask("""{"t":"name","name":"HOLDER"}""")
        Online.name = ""
        app.press(RemoteConfig.multiplayerCaption)
        assertEquals(GameView.Screen.NAME, game.screen)
        claim("AB")
        app.run(0.1)
        // AB is under 3 characters, and the status carries the same text the Relay sends for such
        // a name.
        assertEquals("3-8 LETTERS OR DIGITS", game.status)
        claim("HOLDER")
        app.waitUntil { game.status == L.t("TAKEN") }
        claim("NEWCOMER")
        app.waitUntil { game.screen == GameView.Screen.LOBBY }
        assertEquals("NEWCOMER", Online.name)
    }

    @Test
    fun worldRatingShowsTheRelayRowsWithYours() {
        Online.claim("RATED") {}
        app.waitUntil { Online.name == "RATED" }
        // Only top gets an answer, and ask returns the first answer, so each set of lines ends
        // with top. hello names the connection, and score adds to that name's rating.
        app.ask("""{"t":"hello","name":"RATED"}""", """{"t":"score","game":"rating","score":40}""", """{"t":"top","limit":1}""")
        // A score of 9000 puts CHAMP above RATED, at rank 1.
        app.ask("""{"t":"hello","name":"CHAMP"}""", """{"t":"score","game":"rating","score":9000}""", """{"t":"top","limit":1}""")
        app.press(L.t("WORLD_RATING"))
        app.waitUntil { Online.full.any { it.isMe } }
        val mine = Online.full.single { it.isMe }
        assertEquals("RATED" to 40, mine.name to mine.score)
        assertEquals(mine.rank, Online.myRank)
        assertEquals(40, Online.myRating)
        assertEquals("CHAMP", Online.full[0].name)
        app.press(L.t("BACK"))
        assertEquals("CHAMP", Online.top[0].name)
    }

    @Test
    fun theServerSwitchAndMinimumVersionGateMultiplayer() {
        app.relay.settings.putAll(mapOf("multiplayer" to "false", "notice" to "BACK SOON"))
        RemoteConfig.refresh(force = true)
        app.waitUntil { RemoteConfig.multiplayerCaption == "BACK SOON" }
        app.press("BACK SOON")
        assertEquals(GameView.Screen.MENU, game.screen)

        // A minimum of 2.0 is expected to be newer than the app's version, which makes
        // updateRequired true.
        app.relay.settings.putAll(mapOf("multiplayer" to "true", "minVersion" to "2.0", "storeUrl" to "https://store.example/vorax"))
        RemoteConfig.refresh(force = true)
        app.waitUntil { RemoteConfig.updateRequired }
        app.press(L.t("MULTIPLAYER"))
        assertEquals(GameView.Screen.UPDATE, game.screen)
        app.press(L.t("GET_UPDATE"))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://store.example/vorax", opened.dataString)
        assertTrue(app.key(android.view.KeyEvent.KEYCODE_BACK))
        assertEquals(GameView.Screen.MENU, game.screen)
    }
}
