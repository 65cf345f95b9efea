package app;

import javax.microedition.rms.RecordStoreException;

/** A battle's position and the computer player that answers it; also the saved game. */
final class Stage {
    private static final String SAVE = "save";
    private static final long THINK_MILLIS = 1500;

    Grid grid;
    int computedMove;
    private final int depth;

    /** depth: how many plies the computer looks ahead, as far as time allows. */
    Stage(int depth) {
        this.depth = depth;
    }

    /** Leaves the best move for the side to move in computedMove, 0 when it has none. */
    void computeMove() {
        computedMove = new CandidateSource(new Grid(grid.cells, grid.sideToMove)).search(depth, THINK_MILLIS);
    }

    /** Writes grid, with the mode and the name frames, as the saved game. */
    void save() throws RecordStoreException {
        byte[] data = new byte[260];
        System.arraycopy(grid.cells, 0, data, 0, 256);
        data[256] = (byte) grid.sideToMove;
        data[257] = (byte) Overlay.playMode;
        data[258] = (byte) Overlay.leftFrame;
        data[259] = (byte) Overlay.rightFrame;
        Hint.write(SAVE, data);
    }

    /** Reads the saved game into grid, Overlay's playMode and its loaded name frames; throws when there is none. */
    void load() throws RecordStoreException {
        byte[] data = Hint.read(SAVE);
        grid = new Grid(data, data[256]);
        Overlay.playMode = data[257];
        Overlay.loadedLeftFrame = data[258];
        Overlay.loadedRightFrame = data[259];
    }
}
