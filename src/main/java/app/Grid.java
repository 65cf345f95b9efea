package app;

import java.util.Random;

/**
 * The position: a piece is its side's tag (8 red, 16 black) plus its type (0 king, 1 advisor,
 * 2 bishop, 3 knight, 4 rook, 5 cannon, 6 pawn). Holds the rules of Chinese chess.
 */
final class Grid {
    static final byte[] START = new byte[256];
    private static final int[] KING_STEPS = { -16, 16, -1, 1 };
    private static final int[] ADVISOR_STEPS = { -17, -15, 15, 17 };
    /** The two knight moves past each leg of KING_STEPS. */
    private static final int[][] KNIGHT_STEPS = { { -33, -31 }, { 31, 33 }, { -18, 14 }, { -14, 18 } };
    private static final int[] VALUES = { 0, 20, 20, 40, 90, 45, 10 };
    private static final int[][] KEYS = new int[2][23 << 8];

    static {
        byte[] backRank = { 4, 3, 2, 1, 0, 1, 2, 3, 4 };
        for (int x = 0; x < 9; x++) {
            START[Board.cellIndex(x + 3, 3)] = (byte) (16 + backRank[x]);
            START[Board.cellIndex(x + 3, 12)] = (byte) (8 + backRank[x]);
        }
        for (int x = 3; x <= 11; x += 2) {
            START[Board.cellIndex(x, 6)] = 22;
            START[Board.cellIndex(x, 9)] = 14;
        }
        START[Board.cellIndex(4, 5)] = START[Board.cellIndex(10, 5)] = 21;
        START[Board.cellIndex(4, 10)] = START[Board.cellIndex(10, 10)] = 13;
        Random random = new Random(7);
        for (int i = 0; i < KEYS.length; i++) {
            for (int j = 0; j < KEYS[i].length; j++) {
                KEYS[i][j] = random.nextInt();
            }
        }
    }

    public final byte[] cells = new byte[256];
    /** The side to move: 0 red, 1 black. */
    public int sideToMove;
    /** Moves made so far, counted from 1 as BattleScreen's undo reads it. */
    public int stepIndex = 1;
    /** Plies from the search root. */
    public int ply;
    /** Hash of the position and its check key, for the search's table. */
    int key, lock;
    /** Each move made, from index 1, with the piece it took in bits 16 and up. */
    private int[] steps = new int[256];

    Grid(byte[] layout, int side) {
        System.arraycopy(layout, 0, cells, 0, 256);
        sideToMove = side;
        rehash();
    }

    static boolean inBoard(int cell) {
        int x = Board.fileOf(cell), y = Board.rankOf(cell);
        return x >= 3 && x <= 11 && y >= 3 && y <= 12;
    }

    private static boolean inPalace(int cell) {
        int x = Board.fileOf(cell), y = Board.rankOf(cell);
        return x >= 6 && x <= 8 && (y <= 5 || y >= 10) && y >= 3 && y <= 12;
    }

    /** Moves of the piece on src for the side to move, own king's safety aside; returns the new count. */
    private int pieceMoves(int src, int[] mvs, int count) {
        int tag = Board.maskFor(sideToMove), piece = cells[src];
        if ((piece & tag) == 0) {
            return count;
        }
        switch (piece - tag) {
            case 0:
            case 1:
                int[] steps = piece == tag ? KING_STEPS : ADVISOR_STEPS;
                for (int i = 0; i < 4; i++) {
                    int dst = src + steps[i];
                    if (inPalace(dst) && (cells[dst] & tag) == 0) {
                        mvs[count++] = Board.moveOf(src, dst);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    int dst = src + 2 * ADVISOR_STEPS[i];
                    if (inBoard(dst) && ((src ^ dst) & 128) == 0 && cells[src + ADVISOR_STEPS[i]] == 0 && (cells[dst] & tag) == 0) {
                        mvs[count++] = Board.moveOf(src, dst);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    if (cells[src + KING_STEPS[i]] != 0) {
                        continue;
                    }
                    for (int j = 0; j < 2; j++) {
                        int dst = src + KNIGHT_STEPS[i][j];
                        if (inBoard(dst) && (cells[dst] & tag) == 0) {
                            mvs[count++] = Board.moveOf(src, dst);
                        }
                    }
                }
                break;
            case 4:
            case 5:
                for (int i = 0; i < 4; i++) {
                    int dst = src + KING_STEPS[i];
                    while (inBoard(dst) && cells[dst] == 0) {
                        mvs[count++] = Board.moveOf(src, dst);
                        dst += KING_STEPS[i];
                    }
                    if (piece - tag == 5) {
                        // A cannon takes only over one screen.
                        dst += KING_STEPS[i];
                        while (inBoard(dst) && cells[dst] == 0) {
                            dst += KING_STEPS[i];
                        }
                    }
                    if (inBoard(dst) && cells[dst] != 0 && (cells[dst] & tag) == 0) {
                        mvs[count++] = Board.moveOf(src, dst);
                    }
                }
                break;
            case 6:
                int forward = tag == 8 ? -16 : 16;
                for (int i = 0; i < 3; i++) {
                    int dst = src + (i == 0 ? forward : i == 1 ? -1 : 1);
                    if (inBoard(dst) && (cells[dst] & tag) == 0) {
                        mvs[count++] = Board.moveOf(src, dst);
                    }
                    // Sideways only once across the river.
                    if ((src & 128) == (tag == 8 ? 128 : 0)) {
                        break;
                    }
                }
                break;
        }
        return count;
    }

    /** All moves of the side to move that its pieces can make, own king's safety aside. */
    public int fillCandidates(int[] mvs) {
        int count = 0;
        for (int cell = 51; cell < 204; cell++) {
            count = pieceMoves(cell, mvs, count);
        }
        return count;
    }

    /** Whether the piece on the move's source can make it in this position, own king's safety aside. */
    public boolean isAllowed(int mv) {
        int[] mvs = new int[20];
        for (int i = pieceMoves(Board.firstCell(mv), mvs, 0) - 1; i >= 0; i--) {
            if (mvs[i] == mv) {
                return true;
            }
        }
        return false;
    }

    /** Whether the side to move may make the move: allowed, and its own king not left in check. */
    public boolean isLegal(int mv) {
        if (!isAllowed(mv) || !makeStep(mv)) {
            return false;
        }
        undoStep();
        return true;
    }

    public int toIndex(int mv) {
        return mv;
    }

    /** Makes an allowed move; takes it back and answers false when it leaves the mover's king in check. */
    boolean makeStep(int mv) {
        int src = Board.firstCell(mv), dst = Board.secondCell(mv), piece = cells[src];
        if (stepIndex == steps.length) {
            int[] grown = new int[stepIndex * 2];
            System.arraycopy(steps, 0, grown, 0, stepIndex);
            steps = grown;
        }
        steps[stepIndex++] = mv | (cells[dst] << 16);
        ply++;
        hash(piece, src);
        hash(cells[dst], dst);
        hash(piece, dst);
        cells[dst] = (byte) piece;
        cells[src] = 0;
        turn();
        if (checked(sideToMove ^ 1)) {
            undoStep();
            return false;
        }
        return true;
    }

    /** Takes back the last move. */
    public void undoStep() {
        if (stepIndex == 1) {
            return;
        }
        int step = steps[--stepIndex], src = step & 255, dst = (step >> 8) & 255, piece = cells[dst];
        ply--;
        turn();
        hash(piece, dst);
        hash(step >> 16, dst);
        hash(piece, src);
        cells[src] = (byte) piece;
        cells[dst] = (byte) (step >> 16);
    }

    /**
     * Takes in cells changed by hand (a prop's removal, or its undo), which stands for a turn:
     * the other side moves next, and the hash is worked out again from the cells. It takes back
     * nothing.
     */
    public void applyStep() {
        sideToMove ^= 1;
        rehash();
    }

    private void turn() {
        sideToMove ^= 1;
        key ^= KEYS[0][0];
        lock ^= KEYS[1][0];
    }

    private void hash(int piece, int cell) {
        if (piece != 0) {
            key ^= KEYS[0][(piece << 8) + cell];
            lock ^= KEYS[1][(piece << 8) + cell];
        }
    }

    private void rehash() {
        key = sideToMove == 0 ? 0 : KEYS[0][0];
        lock = sideToMove == 0 ? 0 : KEYS[1][0];
        for (int cell = 0; cell < 256; cell++) {
            hash(cells[cell], cell);
        }
    }

    /** Whether the side's king is attacked, or faces the other king on an open file. */
    boolean checked(int side) {
        int tag = Board.maskFor(side), enemy = 24 - tag, king = 0;
        for (int cell = 51; cell < 204; cell++) {
            if (cells[cell] == tag) {
                king = cell;
            }
        }
        if (king == 0) {
            return false;
        }
        if (cells[king - 1] == enemy + 6 || cells[king + 1] == enemy + 6 || cells[king + (side == 0 ? -16 : 16)] == enemy + 6) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                int knight = king - KNIGHT_STEPS[i][j];
                if (cells[knight] == enemy + 3 && cells[knight + KING_STEPS[i]] == 0) {
                    return true;
                }
            }
            int cell = king + KING_STEPS[i];
            while (inBoard(cell) && cells[cell] == 0) {
                cell += KING_STEPS[i];
            }
            if (inBoard(cell) && (cells[cell] == enemy + 4 || cells[cell] == enemy)) {
                return true;
            }
            cell += KING_STEPS[i];
            while (inBoard(cell) && cells[cell] == 0) {
                cell += KING_STEPS[i];
            }
            if (inBoard(cell) && cells[cell] == enemy + 5) {
                return true;
            }
        }
        return false;
    }

    /** Whether the side to move has a legal move. */
    boolean hasMoves() {
        int[] mvs = new int[128];
        for (int i = fillCandidates(mvs) - 1; i >= 0; i--) {
            if (makeStep(mvs[i])) {
                undoStep();
                return true;
            }
        }
        return false;
    }

    /** Material, seen from the side to move; a pawn or knight across the river counts more. */
    int evaluate() {
        int value = 0;
        for (int cell = 51; cell < 204; cell++) {
            int piece = cells[cell];
            if (piece != 0) {
                int type = piece & 7, worth = VALUES[type];
                if ((type == 6 || type == 3) && (piece < 16) == (cell < 128)) {
                    worth += type == 6 ? 10 : 5;
                }
                value += piece < 16 ? worth : -worth;
            }
        }
        return sideToMove == 0 ? value : -value;
    }
}
