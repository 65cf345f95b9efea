package app;

/**
 * Public mutable fields, all zero until assigned.
 */
final class Cell {
    public byte type;
    public byte flags;
    public short weight;
    public int offset;
    public int length;

    public Cell() {
    }
}
