package app;

import static app.Emulator.await;
import static app.Emulator.battle;
import static app.Emulator.fire;
import static app.Emulator.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest {
    @Test
    public void aLevelWonIsMarkedAfterLeavingIt() throws Exception {
        Overlay game = Emulator.start();
        game.sendCommand((byte) 3);
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        assertEquals(13, game.screen);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        BaseScreen battle = game.battle;
        assertEquals(1, battle.level);
        battle.introTimer = 1;
        await(() -> battle.inGame);
        battle.stage.grid = Emulator.mateInOne();
        fire(battle, 11, 10);
        fire(battle, 11, 3);
        assertEquals(1, battle.variant);
        await(() -> battle.introFrames == 1);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(13, game.screen);
        assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0 }, Hint.results());
    }

    @Test
    public void loadWithoutASaveKeepsTheMenuThenASavedGameLoadsBack() throws Exception {
        BaseScreen battle = battle(2);
        press(Emulator.SOFT_LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertTrue(battle.gameMenu);
        assertFalse(battle.loadPrompt);

        press(Canvas.UP);
        press(Canvas.FIRE);
        fire(battle, 4, 10);
        fire(battle, 7, 10);
        byte[] saved = battle.stage.grid.cells.clone();
        press(Emulator.SOFT_LEFT);
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        assertEquals(3, App.instance.overlay.screen);

        BaseScreen next = battle(0);
        press(Emulator.SOFT_LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertTrue(next.loadPrompt);
        press(Canvas.FIRE);
        assertFalse(next.loadPrompt);
        assertArrayEquals(saved, next.stage.grid.cells);
        assertEquals(1, next.stage.grid.sideToMove);
        assertTrue(Overlay.isTrial);
        assertEquals(-1, next.level);
    }

    @Test
    public void openLevelTypesItsPassageAndFireLeavesIt() throws Exception {
        Overlay game = Emulator.start();
        game.sendCommand((byte) 27);
        Overlay.openLevel(196);
        assertTrue(Overlay.text.startsWith("第二关已过"));
        await(() -> TextPager.isPageFinished());
        press(Canvas.FIRE);
        assertEquals(3, game.screen);
    }

    /** Pages of text laid out width wide and height high. */
    private static int pages(String text, int width, int height) {
        Graphics g = Image.createImage(240, 320).getGraphics();
        TextPager.reset(false);
        TextPager.drawPage(g, text, 0, 0, 0, 0, width, height);
        int pages = 1;
        while (TextPager.advancePage()) {
            pages++;
        }
        return pages;
    }

    @Test
    public void textPagerWrapsByWidthAndBreaksPages() throws Exception {
        Emulator.start().sendCommand((byte) 3);
        int w = UiHelper.smallFont.charWidth('国'), line = UiHelper.fontHeight;
        String ten = "国国国国国国国国国国";
        assertEquals(1, pages(ten, 10 * w, line));
        assertEquals(4, pages(ten, 3 * w, line));
        assertEquals(2, pages(ten, 3 * w, 2 * line));
        assertEquals(1, pages(ten, 3 * w, 4 * line));
        assertEquals(2, pages("国\n\f国", 10 * w, 4 * line));
        assertEquals(1, pages("国国\u0002国", 3 * w, line));
        assertEquals(2, pages("国\u0002国国国", 3 * w, line));
    }
}
