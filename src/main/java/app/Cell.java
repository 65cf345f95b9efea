/*
 * Mutable record of depth, flags, weight, move and lock that callers fill directly.
 */
package app;

final class Cell {
    public byte depth;
    public byte flags;
    public short weight;
    public int move;
    public int lock;

    public Cell() {
    }
}
