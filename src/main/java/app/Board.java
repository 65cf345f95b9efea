package app;

/**
 * Squares and moves of the 16x16 board: a square is x + (y << 4), files x = 3..11, ranks
 * y = 3..12 (black's back rank is y = 3); a move is src + (dst << 8).
 */
final class Board {
    static int cellIndex(int x, int y) {
        return x + (y << 4);
    }

    static int fileOf(int cell) {
        return cell & 15;
    }

    static int rankOf(int cell) {
        return cell >> 4;
    }

    static int mirror(int cell) {
        return 254 - cell;
    }

    /** The side's tag: 8 for red (side 0), 16 for black (side 1). */
    static int maskFor(int side) {
        return 8 << side;
    }

    static int moveOf(int src, int dst) {
        return src + (dst << 8);
    }

    static int firstCell(int mv) {
        return mv & 255;
    }

    static int secondCell(int mv) {
        return mv >> 8;
    }
}
