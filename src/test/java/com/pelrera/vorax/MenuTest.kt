/*
 * Checks the menu of a freshly launched MainActivity: the server override taken from the launch
 * extra, the exact buttons in their order, Back and Exit, and an audio setting that outlives the
 * activity.
 */
package com.pelrera.vorax

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {
    @Test
    fun launchShowsTheMenuAgainstTheGivenServer() {
        val app = App()
        app.run(0.5)
        assertEquals("127.0.0.1", ServerConfig.override)
        assertEquals(GameView.Screen.MENU, app.game.screen)
        assertEquals(listOf(L.t("PLAY_AI"), RemoteConfig.multiplayerCaption, L.t("WORLD_RATING"), L.t("AUDIO_ON"), L.t("EXIT")),
            app.game.buttons().map { it.label })
        // On the menu, Back is not consumed and the call returns false.
        assertFalse(app.game.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        app.press(L.t("EXIT"))
        assertTrue(app.activity.isFinishing)
        app.close()
    }

    @Test
    fun audioTogglePersistsIntoANewActivity() {
        val first = App()
        first.press(L.t("AUDIO_ON"))
        assertTrue(first.game.records.audioMuted)
        first.close()
        // The second activity starts muted, so its audio button now shows AUDIO_OFF.
        val second = App()
        assertTrue(second.game.buttons().any { it.label == L.t("AUDIO_OFF") })
        second.press(L.t("AUDIO_OFF"))
        assertFalse(second.game.records.audioMuted)
        second.close()
    }

    @Test
    fun backLeavesAnyOtherScreenForTheMenu() {
        val app = App()
        app.press(L.t("PLAY_AI"))
        assertEquals(GameView.Screen.PLAY, app.game.screen)
        // On any screen but the menu, Back is consumed and leads back to the menu.
        assertTrue(app.key(KeyEvent.KEYCODE_BACK))
        assertEquals(GameView.Screen.MENU, app.game.screen)
        app.close()
    }
}
