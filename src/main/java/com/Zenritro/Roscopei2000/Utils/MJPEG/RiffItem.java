/*
 * Records where one RIFF chunk's data begins and how large it is, deriving the chunk start,
 * size-field offset and total length from the fixed 8-byte header.
 */
package com.Zenritro.Roscopei2000.Utils.MJPEG;

public class RiffItem {
    public static int ITEM_HEADER_SIZE = 8;
    public long dataStart;
    public int DataSize;

    public RiffItem(long DataStart) {
        this.dataStart = DataStart;
        // A size of -1 marks it as not yet known, and ItemSize then reports -1 too.
        this.DataSize = -1;
    }

    public RiffItem(long DataStart, int DataSize) {
        this.dataStart = DataStart;
        this.DataSize = DataSize;
    }

    public long DataStart() {
        return this.dataStart;
    }

    public long ItemStart() {
        return this.dataStart - ITEM_HEADER_SIZE;
    }

    // The 4-byte size field sits directly before the data.
    public long DataSizeStart() {
        return this.dataStart - 4;
    }

    public int ItemSize() {
        // For example, 100 data bytes give 108, the data plus the 8-byte header.
        return this.DataSize < 0 ? -1 : this.DataSize + ITEM_HEADER_SIZE;
    }
}
