/*
 * Drives whole battles in the headless emulator through Emulator's helpers. battle(entry) opens a
 * main-menu entry, press sends one key and waits 250 ms for the tick thread, fire puts the cursor
 * on a board cell and presses FIRE, and await polls a condition for up to 15 seconds. Every test
 * shares the one App instance a JVM starts, so the mate test puts Overlay.soundEnabled back in a
 * finally block. Each test then checks the BaseScreen fields its key sequence should leave.
 */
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

import org.junit.Test;

public class BattleTest {
    /**
     * Adds every value of the highlight grid; the tests compare the total with the number of cells
     * a selection should mark.
     */
    private static int marks(BaseScreen battle) {
        int count = 0;
        for (int[] file : battle.highlight) {
            for (int mark : file) {
                count += mark;
            }
        }
        return count;
    }

    @Test
    public void redSelectsAPawnMovesItAndTheComputerReplies() throws Exception {
        BaseScreen battle = battle(0);
        press(Canvas.UP);
        press(Canvas.FIRE);
        // One UP from the starting cursor, then FIRE, is expected to select (7, 9) and leave a
        // single mark.
        assertEquals(Board.cellIndex(7, 9), battle.cursorCell);
        assertEquals(1, marks(battle));
        press(Canvas.UP);
        press(Canvas.FIRE);
        // A fresh grid has stepIndex 1, so 3 means red's move and the computer's reply are both
        // made, and state 1 means input is taken again.
        await(() -> battle.stage.grid.stepIndex == 3 && battle.state == 1);
        assertEquals(14, battle.stage.grid.cells[Board.cellIndex(7, 8)]);
        assertEquals(0, battle.stage.grid.sideToMove);
        int reply = battle.selectedIdx;
        // The reply's target cell holds a piece with bit 16 set, as the black codes 16, 20 and 22
        // in these tests do.
        assertTrue((battle.stage.grid.cells[Board.secondCell(reply)] & 16) != 0);
    }

    @Test
    public void asBlackTheViewIsTurnedAndTheComputerOpens() throws Exception {
        BaseScreen battle = battle(1);
        assertTrue(battle.mirrored);
        // stepIndex 2 with black to move: the computer, playing red, has opened before the first
        // key.
        assertEquals(2, battle.stage.grid.stepIndex);
        assertEquals(1, battle.stage.grid.sideToMove);
        press(Canvas.UP);
        press(Canvas.FIRE);
        // View file 4, rank 6 of the turned board is black's centre pawn.
        assertEquals(Board.cellIndex(7, 6), battle.cursorCell);
    }

    @Test
    public void cursorMovesTheWayTheArrowPointsAndWraps() throws Exception {
        BaseScreen battle = battle(0);
        battle.cursorFile = 0;
        battle.cursorRank = 0;
        press(Canvas.LEFT);
        press(Canvas.UP);
        // LEFT from file 0 wraps to 8 and UP from rank 0 wraps to 9, the last of nine files and
        // ten ranks.
        assertEquals(8, battle.cursorFile);
        assertEquals(9, battle.cursorRank);
        // Overlay.keyPressed lets digits 6 and 8 set the same right and down flags as the arrows,
        // so they wrap back to 0.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM8);
        assertEquals(0, battle.cursorFile);
        assertEquals(0, battle.cursorRank);
    }

    @Test
    public void checkPlaysTheAnimation() throws Exception {
        BaseScreen battle = battle(2);
        // A two-player position with red to move; fire then picks the code-12 piece at (3, 5).
        battle.stage.grid = new Grid(Emulator.layout(7, 12, 8, 6, 3, 16, 7, 3, 17, 3, 5, 12), 0);
        fire(battle, 3, 5);
        battle.cursorFile = 3;
        // View file 3 is board file 6, so FIRE sends the piece to (6, 5), facing the black king on
        // (6, 3) across an empty cell. The key goes straight to keyPressed, skipping press's 250
        // ms wait, so polling for checkAnim starts at once.
        App.instance.overlay.keyPressed(App.instance.overlay.getKeyCode(Canvas.FIRE));
        await(() -> battle.checkAnim);
        assertTrue(battle.stage.grid.checked(1));
        await(() -> !battle.checkAnim && !battle.busy);
        assertEquals(1, battle.state);
    }

    @Test
    public void mateShowsTheBannerAndFireOpensThePassage() throws Exception {
        try {
            // The same mate is played with sound on and off; soundEnabled is static and shared by
            // every test, hence the finally.
            for (boolean sound : new boolean[] { true, false }) {
                Overlay.soundEnabled = sound;
                BaseScreen battle = battle(2);
                battle.stage.grid = Emulator.mateInOne();
                fire(battle, 11, 10);
                fire(battle, 11, 3);
                // State 3 is the end banner and variant 1 the mate; FIRE in state 3 sets
                // Overlay.restartFlag, and the test expects the text screen 27 next, with no
                // battle shown.
                assertEquals(3, battle.state);
                assertEquals(1, battle.variant);
                press(Canvas.FIRE);
                await(() -> App.instance.overlay.screen == 27 && Overlay.text != null);
                assertEquals(null, App.instance.overlay.battle);
            }
        } finally {
            Overlay.soundEnabled = true;
        }
    }

    @Test
    public void afterTheBannerTheTwoWayChoicePlaysAgain() throws Exception {
        BaseScreen battle = battle(2);
        // Soft right, DOWN, FIRE are expected to end the game at once with banner variant 2.
        press(Emulator.SOFT_RIGHT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(3, battle.state);
        assertEquals(2, battle.variant);
        // Once introFrames reaches 1, DOWN sets it to 0, and UP then FIRE turn it negative and
        // restart from Grid.START in state 0.
        await(() -> battle.introFrames == 1);
        press(Canvas.DOWN);
        assertEquals(0, battle.introFrames);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertTrue(battle.introFrames < 0);
        assertArrayEquals(Grid.START, battle.stage.grid.cells);
        assertEquals(0, battle.state);
    }

    @Test
    public void hintShowsALegalMoveAtBothEnds() throws Exception {
        BaseScreen battle = battle(0);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.FIRE);
        // The hint comes on a later tick, so the test waits until selectedIdx is no longer 0.
        await(() -> battle.selectedIdx != 0);
        assertTrue(battle.hintShown);
        assertTrue(battle.stage.grid.isLegal(battle.selectedIdx));
    }

    @Test
    public void propRemovesAnEnemyPieceAndUndoPutsItBack() throws Exception {
        BaseScreen battle = battle(0);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertTrue(battle.propMode);
        fire(battle, 3, 12);
        // A press on red's own piece at (3, 12) leaves prop mode on; only the black piece at (3,
        // 6) is taken.
        assertTrue("own piece stays", battle.propMode);
        fire(battle, 3, 6);
        await(() -> battle.stage.grid.stepIndex == 2 && battle.state == 1);
        // One prop is spent, leaving 2, and the test waits for stepIndex 2 with red to move.
        assertEquals(2, battle.propsLeft);
        assertEquals(0, battle.stage.grid.sideToMove);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // The next soft right, DOWN, FIRE undoes, putting the piece back: Grid.START, stepIndex 1,
        // an empty move stack.
        assertArrayEquals(Grid.START, battle.stage.grid.cells);
        assertEquals(1, battle.stage.grid.stepIndex);
        assertEquals(0, battle.stage.grid.sideToMove);
        assertEquals(0, battle.moveStack.size());
    }

    @Test
    public void undoWithoutAMoveIsRefused() throws Exception {
        BaseScreen battle = battle(0);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertTrue(battle.showPrompt);
        // Undo with no move made opens prompt type 1, which soft left closes without opening the
        // game menu.
        assertEquals(1, battle.promptType);
        press(Emulator.SOFT_LEFT);
        assertFalse(battle.showPrompt);
        assertFalse(battle.gameMenu);
    }

    @Test
    public void twoPlayerUndoWaitsForTheConfirmation() throws Exception {
        BaseScreen battle = battle(2);
        fire(battle, 7, 9);
        fire(battle, 7, 8);
        fire(battle, 7, 6);
        fire(battle, 7, 7);
        // Four fire calls make two moves, a select and a target each, taking stepIndex from 1 to
        // 3.
        assertEquals(3, battle.stage.grid.stepIndex);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertTrue(battle.resolvePending);
        press(Emulator.SOFT_RIGHT);
        // Soft right declines the pending undo, so both moves stay.
        assertFalse(battle.resolvePending);
        assertEquals(3, battle.stage.grid.stepIndex);
        press(Emulator.SOFT_RIGHT);
        press(Canvas.FIRE);
        assertTrue(battle.resolvePending);
        // A tap at (10, 310) lies under the left soft-key label (y over 295, x under 60), so
        // pointerPressed sets keyPhase 1. It bypasses press, hence the sleep; accepting takes both
        // moves back to Grid.START.
        App.instance.overlay.pointerPressed(10, 310);
        Thread.sleep(250);
        assertFalse(battle.resolvePending);
        assertArrayEquals(Grid.START, battle.stage.grid.cells);
    }

    @Test
    public void inGameMenuResumesTogglesAndRestarts() throws Exception {
        BaseScreen battle = battle(2);
        Overlay game = App.instance.overlay;
        fire(battle, 7, 9);
        fire(battle, 7, 8);
        press(Emulator.SOFT_LEFT);
        assertTrue(battle.gameMenu);
        // Menu entries by position: the third toggles music, the fourth animation, the fifth
        // restarts, and four UPs return to the first, which resumes.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse(game.menu.enabled);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse(game.animate);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(1, battle.stage.grid.stepIndex);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertFalse(battle.gameMenu);
    }
}
