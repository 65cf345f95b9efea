/*
 * Checks Grid's move rules directly, without the emulator. Positions come from Emulator.layout's
 * (x, y, piece) triples, mostly through red(), and moves from mv. isAllowed is tested as a piece's
 * own movement rule, isLegal as that rule with the mover's king left safe, and fillCandidates and
 * hasMoves as what the side to move can play.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GridTest {
    /**
     * Packs a move from board (x1, y1) to (x2, y2) with Board's cell and move encoders.
     */
    static int mv(int x1, int y1, int x2, int y2) {
        return Board.moveOf(Board.cellIndex(x1, y1), Board.cellIndex(x2, y2));
    }

    /** Red king and the black king off its file, plus the given pieces; red to move. */
    static Grid red(int... pieces) {
        // The two kings' six values go first, then the caller's; e.g. red(6, 12, 9) makes nine
        // values, three pieces.
        int[] all = new int[pieces.length + 6];
        System.arraycopy(new int[] { 7, 12, 8, 6, 3, 16 }, 0, all, 0, 6);
        System.arraycopy(pieces, 0, all, 6, pieces.length);
        return new Grid(Emulator.layout(all), 0);
    }

    @Test
    public void startPositionOffersRedItsFortyFourMoves() {
        // From Grid.START with red to move, fillCandidates fills the array and returns 44.
        assertEquals(44, new Grid(Grid.START, 0).fillCandidates(new int[128]));
    }

    @Test
    public void kingAndAdvisorStayInThePalace() {
        Grid grid = red(6, 12, 9);
        assertTrue(grid.isAllowed(mv(6, 12, 7, 11)));
        assertFalse(grid.isAllowed(mv(6, 12, 5, 11)));
        assertTrue(grid.isAllowed(mv(7, 12, 7, 11)));
        assertFalse(grid.isAllowed(mv(7, 12, 6, 11)));
        // Three moves: the king to (7, 11) or (8, 12), and the advisor to (7, 11).
        assertEquals(3, grid.fillCandidates(new int[128]));
    }

    @Test
    public void bishopNeedsAnOpenEyeAndStaysOnItsSide() {
        Grid grid = red(5, 8, 10, 6, 9, 14);
        // The bishop's eye for (7, 10) is (6, 9), held by the pawn; (3, 6) lies across the river.
        assertTrue(grid.isAllowed(mv(5, 8, 3, 10)));
        assertFalse(grid.isAllowed(mv(5, 8, 7, 10)));
        assertFalse(grid.isAllowed(mv(5, 8, 3, 6)));
    }

    @Test
    public void knightIsStoppedByAPieceOnItsLeg() {
        Grid grid = red(4, 10, 11, 4, 9, 14);
        // The piece on (4, 9) sits on the knight's first step towards both rank-8 targets.
        assertFalse(grid.isAllowed(mv(4, 10, 3, 8)));
        assertFalse(grid.isAllowed(mv(4, 10, 5, 8)));
        assertTrue(grid.isAllowed(mv(4, 10, 6, 9)));
        assertTrue(grid.isAllowed(mv(4, 10, 3, 12)));
    }

    @Test
    public void cannonTakesOverOneScreenAndRookTakesTheFirstPiece() {
        Grid grid = red(3, 10, 13, 3, 7, 22, 3, 5, 20, 11, 10, 12);
        // The cannon moves freely to (3, 8), cannot take (3, 7) with nothing between, cannot pass
        // it without taking, and takes (3, 5) over the one screen at (3, 7).
        assertTrue(grid.isAllowed(mv(3, 10, 3, 8)));
        assertFalse(grid.isAllowed(mv(3, 10, 3, 7)));
        assertFalse(grid.isAllowed(mv(3, 10, 3, 6)));
        assertTrue(grid.isAllowed(mv(3, 10, 3, 5)));
        // As a rook (code 12), the same piece takes the first piece on the file and nothing behind
        // it.
        grid.cells[Board.cellIndex(3, 10)] = 12;
        assertTrue(grid.isAllowed(mv(3, 10, 3, 7)));
        assertFalse(grid.isAllowed(mv(3, 10, 3, 5)));
    }

    @Test
    public void pawnGoesSidewaysOnlyAcrossTheRiverAndNeverBack() {
        Grid grid = red(5, 8, 14, 9, 7, 14);
        // Red's pawn on rank 8 has not crossed and only goes forward; on rank 7 it has, so it may
        // go sideways but never back. For black, rank 8 is across and forward is towards higher y.
        assertTrue(grid.isAllowed(mv(5, 8, 5, 7)));
        assertFalse(grid.isAllowed(mv(5, 8, 4, 8)));
        assertTrue(grid.isAllowed(mv(9, 7, 10, 7)));
        assertFalse(grid.isAllowed(mv(9, 7, 9, 8)));
        Grid black = new Grid(Emulator.layout(7, 12, 8, 6, 3, 16, 5, 8, 22), 1);
        assertTrue(black.isAllowed(mv(5, 8, 4, 8)));
        assertTrue(black.isAllowed(mv(5, 8, 5, 9)));
    }

    @Test
    public void noMoveMayLeaveTheKingInCheckOrFacingTheOtherKing() {
        Grid grid = new Grid(Emulator.layout(7, 12, 8, 7, 3, 16, 7, 8, 12), 0);
        // With both kings on file 7, the rook between them may leave by its own rule, but that
        // leaves the kings facing, so isLegal refuses; along the file it stays legal.
        assertTrue(grid.isAllowed(mv(7, 8, 3, 8)));
        assertFalse(grid.isLegal(mv(7, 8, 3, 8)));
        assertTrue(grid.isLegal(mv(7, 8, 7, 5)));
        Grid checked = red(3, 9, 12, 7, 5, 20);
        // The black rook on (7, 5) checks down file 7: (3, 8) does not block, (7, 9) does; the
        // king may not stay on the file, nor step to (6, 12) facing the black king on file 6.
        assertTrue(checked.checked(0));
        assertFalse(checked.isLegal(mv(3, 9, 3, 8)));
        assertTrue(checked.isLegal(mv(3, 9, 7, 9)));
        assertFalse(checked.isLegal(mv(7, 12, 7, 11)));
        assertFalse(checked.isLegal(mv(7, 12, 6, 12)));
        assertTrue(checked.isLegal(mv(7, 12, 8, 12)));
    }

    @Test
    public void checkmatedSideHasNoMoves() {
        // Two black rooks hold ranks 12 and 11, covering every cell the king could reach; with
        // one, it can step to (7, 11).
        assertFalse(red(3, 12, 20, 3, 11, 20).hasMoves());
        assertTrue(red(3, 12, 20).hasMoves());
    }

    @Test
    public void undoStepTakesBackAMoveAndApplyStepPassesTheTurn() {
        Grid grid = new Grid(Grid.START, 0);
        int key = grid.key;
        assertTrue(grid.makeStep(mv(4, 10, 4, 3)));
        assertEquals(1, grid.sideToMove);
        grid.undoStep();
        // undoStep restores cells, side, stepIndex 1 and key as they were before the move.
        assertArrayEquals(Grid.START, grid.cells);
        assertEquals(0, grid.sideToMove);
        assertEquals(1, grid.stepIndex);
        assertEquals(key, grid.key);

        // Emptying a cell directly, then applyStep, passes the turn without raising stepIndex; key
        // and lock then match a new Grid built from the same cells with black to move.
        grid.cells[Board.cellIndex(3, 6)] = 0;
        grid.applyStep();
        assertEquals(1, grid.sideToMove);
        assertEquals(1, grid.stepIndex);
        Grid same = new Grid(grid.cells, 1);
        assertEquals(same.key, grid.key);
        assertEquals(same.lock, grid.lock);
    }
}
