/*
 * Covers four engine cases: the order CandidateIterator returns moves in, finding a mate and
 * reporting no move for a mated side, reuse of earlier results on a repeated search, and a
 * time-bounded legal move from Stage.computeMove.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SearchTest {
    @Test
    public void iteratorYieldsTableMoveThenAllowedKillersThenMovesByHistory() {
        CandidateSource source = new CandidateSource(new Grid(Grid.START, 0));
        int tableMove = GridTest.mv(4, 10, 4, 3), killer = GridTest.mv(3, 9, 3, 8), notAllowed = GridTest.mv(3, 12, 3, 8);
        // Slot 0 holds a move the iterator must never return; slot 1 holds a killer expected right
        // after the table move.
        source.killerMoves[0][0] = notAllowed;
        source.killerMoves[0][1] = killer;
        int first = GridTest.mv(8, 12, 7, 11), second = GridTest.mv(4, 12, 5, 10);
        // History scores order the moves after the killers: first scores 9 and second 5, so first
        // comes out before second.
        source.history[second] = 5;
        source.history[first] = 9;
        CandidateIterator moves = new CandidateIterator(source, tableMove);
        assertEquals(tableMove, moves.next());
        assertEquals(killer, moves.next());
        assertEquals(first, moves.next());
        assertEquals(second, moves.next());
        Set<Integer> seen = new HashSet<Integer>();
        for (int mv = moves.next(); mv != 0; mv = moves.next()) {
            assertTrue(seen.add(mv));
            assertFalse(mv == tableMove || mv == killer || mv == notAllowed);
        }
        // The four moves taken above plus these 40 give 44 distinct moves, each returned once
        // before the zero that ends iteration.
        assertEquals(40, seen.size());
    }

    @Test
    public void searchFindsTheMateAndAMatedSideHasNoMove() {
        Grid grid = Emulator.mateInOne();
        int mv = new CandidateSource(grid).search(3, 5000);
        assertTrue(grid.makeStep(mv));
        assertFalse(grid.hasMoves());
        Stage stage = new Stage(3);
        stage.grid = grid;
        stage.computeMove();
        // computedMove stays 0 when the side to move has no move.
        assertEquals(0, stage.computedMove);
    }

    @Test
    public void tableCutsTheRepeatedSearch() {
        CandidateSource source = new CandidateSource(new Grid(Grid.START, 0));
        int mv = source.search(4, 60000);
        int nodes = source.nodes;
        assertEquals(mv, source.search(4, 60000));
        // nodes keeps growing across calls, so the difference is the second search's cost, which
        // must be under a quarter of the first.
        assertTrue(source.nodes - nodes < nodes / 4);
    }

    @Test
    public void searchEndsInItsTimeWithALegalMove() {
        Stage stage = new Stage(64);
        stage.grid = new Grid(Grid.START, 0);
        long start = System.currentTimeMillis();
        stage.computeMove();
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertTrue(stage.grid.isLegal(stage.computedMove));
    }
}
