/*
 * Chooses the computer's move by alpha-beta search, deepening one ply at a time until the depth
 * limit, a mate score or the deadline. Each node first probes a table slot picked by the low bits
 * of grid.key, trusting it only when the stored lock matches grid.lock. It then walks
 * CandidateIterator's moves, seeded with the slot's move, and recurses through grid.makeStep and
 * grid.undoStep. The best move of each node feeds the history table, the two killer slots of its
 * ply and the table entry. At ply 0 it also becomes the answer that search returns.
 */
package app;

/**
 * The computer player's search: alpha-beta over iterative deepening, taking its moves from
 * CandidateIterator, with a table of Cell entries (flags: bound, weight: value), a history table
 * and two killer moves a ply.
 */
final class CandidateSource {
    /**
     * Scores lie within plus or minus MATE; any score beyond WIN is a mate, carrying its distance
     * in plies.
     */
    static final int MATE = 10000, WIN = MATE - 100;
    private static final byte UPPER = 1, LOWER = 2, EXACT = 3;

    final Grid grid;
    /**
     * Indexed by grid.toIndex(mv), which is the move itself; src + (dst << 8) with cells below 256
     * always fits 65536 entries.
     */
    final int[] history = new int[65536];
    final int[][] killerMoves = new int[64][2];
    private final Cell[] table = new Cell[1 << 14];
    private long deadline;
    private boolean stopped;
    private int best;
    int nodes;

    CandidateSource(Grid grid) {
        this.grid = grid;
    }

    /** Sorts mvs[from..to) by vals, highest first, keeping the pairs together. */
    void sortCandidates(int[] mvs, int[] vals, int from, int to) {
        // Insertion sort; the strict < keeps equal values in their old order, so vals {3, 5}
        // become {5, 3} with their moves swapped too.
        for (int i = from + 1; i < to; i++) {
            int mv = mvs[i], val = vals[i], j = i - 1;
            for (; j >= from && vals[j] < val; j--) {
                mvs[j + 1] = mvs[j];
                vals[j + 1] = vals[j];
            }
            mvs[j + 1] = mv;
            vals[j + 1] = val;
        }
    }

    /** Searches up to depth plies, or until millis have passed; answers the best move, 0 if none. */
    int search(int depth, long millis) {
        deadline = System.currentTimeMillis() + millis;
        // Each finished depth sets best at the root, so a stop partway through still leaves the
        // move of the last finished depth.
        for (int d = 1; d <= depth && !stopped; d++) {
            int value = alphaBeta(-MATE, MATE, d);
            // A mate score is final, and deeper search would not change the choice.
            if (value > WIN || value < -WIN) {
                break;
            }
        }
        return best;
    }

    private int alphaBeta(int alpha, int beta, int depth) {
        if (depth <= 0) {
            return grid.evaluate();
        }
        // The clock is read only every 1024 nodes, to keep the check cheap.
        if ((++nodes & 1023) == 0 && System.currentTimeMillis() > deadline) {
            stopped = true;
        }
        int ply = grid.ply, hashMove = 0;
        Cell cell = table[grid.key & (table.length - 1)];
        if (cell != null && cell.lock == grid.lock) {
            hashMove = cell.move;
            // Stored mate scores count from the node; adding or subtracting ply makes them count
            // from the root, so a stored -10000 read at ply 2 gives -9998.
            int value = cell.weight > WIN ? cell.weight - ply : cell.weight < -WIN ? cell.weight + ply : cell.weight;
            // At the root (ply 0) the table never cuts the search short, so best is always set by
            // a real search.
            if (ply > 0 && cell.depth >= depth && (cell.flags == EXACT || cell.flags == LOWER && value >= beta || cell.flags == UPPER && value <= alpha)) {
                return value;
            }
        }
        int bestValue = -MATE, bestMove = 0;
        byte flags = UPPER;
        CandidateIterator moves = new CandidateIterator(this, hashMove);
        for (int mv = moves.next(); mv != 0; mv = moves.next()) {
            // makeStep refuses, and already takes back, any move that leaves the mover's king in
            // check.
            if (!grid.makeStep(mv)) {
                continue;
            }
            int value = -alphaBeta(-beta, -alpha, depth - 1);
            grid.undoStep();
            // A result from a stopped search is unreliable and is thrown away before it can touch
            // best or the table.
            if (stopped) {
                return 0;
            }
            if (value > bestValue) {
                bestValue = value;
                if (value > alpha) {
                    alpha = value;
                    bestMove = mv;
                    flags = EXACT;
                    if (value >= beta) {
                        flags = LOWER;
                        break;
                    }
                }
            }
        }
        // Losing at ply p scores p - MATE, so a quicker mate scores further from zero and the
        // winning side prefers it.
        if (bestValue == -MATE) {
            // No legal move: the side to move has lost.
            return ply - MATE;
        }
        // Only a move that raised alpha is rewarded; a node where every move failed low leaves
        // history and killers as they were.
        if (bestMove != 0) {
            // depth * depth gives moves proven in deeper searches much more weight.
            history[grid.toIndex(bestMove)] += depth * depth;
            int[] killers = killerMoves[ply];
            if (killers[0] != bestMove) {
                killers[1] = killers[0];
                killers[0] = bestMove;
            }
            if (ply == 0) {
                best = bestMove;
            }
        }
        // Slots are reused in place, so an entry of another position sharing the slot is simply
        // overwritten.
        if (cell == null) {
            cell = table[grid.key & (table.length - 1)] = new Cell();
        }
        cell.depth = (byte) depth;
        cell.flags = flags;
        cell.weight = (short) (bestValue > WIN ? bestValue + ply : bestValue < -WIN ? bestValue - ply : bestValue);
        cell.move = bestMove;
        cell.lock = grid.lock;
        return bestValue;
    }
}
