package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsOnTheMainMenuAndItsLastEntryLeaves() throws Exception {
        Overlay overlay = Emulator.start();
        assertTrue(overlay instanceof MainScreen);
        assertEquals(3, overlay.screen);
        assertNull(overlay.battle);
        assertEquals(240, overlay.getWidth());
        assertEquals(320, overlay.getHeight());

        App.instance.pauseApp();
        assertTrue(Overlay.paused);

        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != App.instance);
    }
}
