package app;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the MIDlet in the headless emulator, once a JVM, and sends keys to its canvas. */
final class Emulator {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Overlay start() throws Exception {
        if (App.instance == null) {
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "memory", "app.App" });
        }
        await(() -> App.instance.overlay != null);
        return App.instance.overlay;
    }

    /** Presses a key of the device's game actions (Canvas.UP, Canvas.FIRE, ...) or a raw key code. */
    static void press(int key) throws Exception {
        Overlay overlay = App.instance.overlay;
        boolean action = key >= Canvas.UP && key <= Canvas.FIRE;
        overlay.keyPressed(action ? overlay.getKeyCode(key) : key);
        Thread.sleep(250);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** From the main menu, starts its entry, and waits until the board takes input. */
    static BaseScreen battle(int entry) throws Exception {
        Overlay overlay = start();
        overlay.sendCommand((byte) 3);
        for (int i = 0; i < entry; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        BaseScreen battle = overlay.battle;
        battle.introTimer = 1;
        await(() -> battle.inGame && (battle.state == 1 || !battle.mirrored));
        return battle;
    }

    /** Puts the cursor on the board's (x, y), in view of a battle not turned, and presses FIRE. */
    static void fire(BaseScreen battle, int x, int y) throws Exception {
        battle.cursorFile = x - 3;
        battle.cursorRank = y - 3;
        press(Canvas.FIRE);
    }

    /** Red to move and mate: the rook from (11, 10) to (11, 3). */
    static Grid mateInOne() {
        return new Grid(layout(6, 12, 8, 7, 3, 16, 3, 4, 12, 11, 10, 12), 0);
    }

    /** A position from (x, y, piece) triples. */
    static byte[] layout(int... pieces) {
        byte[] cells = new byte[256];
        for (int i = 0; i < pieces.length; i += 3) {
            cells[Board.cellIndex(pieces[i], pieces[i + 1])] = (byte) pieces[i + 2];
        }
        return cells;
    }
}
