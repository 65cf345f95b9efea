/*
 * Drives the app in the emulator. It opens the main menu, starts a battle with FIRE, then pauses
 * the app and sends a command. Finally it moves to the last menu entry and leaves the app.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsOnTheMainMenuWhoseFirstEntryOpensABattleAndLastEntryLeaves() throws Exception {
        Overlay overlay = Emulator.start();
        assertTrue(overlay instanceof MainScreen);
        assertEquals(3, overlay.screen);
        assertNull(overlay.battle);
        assertEquals(240, overlay.getWidth());
        assertEquals(320, overlay.getHeight());

        Emulator.press(Canvas.FIRE);
        BaseScreen battle = overlay.battle;
        assertFalse(battle.inGame);
        // inGame is still false right after the press, so the test waits until it turns true
        // before reading the grid.
        Emulator.await(() -> battle.inGame);
        assertArrayEquals(Grid.START, battle.stage.grid.cells);

        App.instance.pauseApp();
        assertTrue(Overlay.paused);
        overlay.sendCommand((byte) 3);

        // Five DOWN presses move from the first menu entry to the last one, which leaves the app.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        // Leaving is confirmed once the current MIDlet is no longer App.instance.
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != App.instance);
    }
}
