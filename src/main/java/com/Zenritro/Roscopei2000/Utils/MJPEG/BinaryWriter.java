/*
 * Collects bytes in a 64 KiB buffer and writes them out when it fills, on Seek and on Close.
 * Position adds the buffered count to the file pointer, so callers can note an offset and later
 * Seek back to patch it; AviWriter fills in its sizes this way. Multi-byte values are
 * little-endian, the byte order RIFF uses.
 */
package com.Zenritro.Roscopei2000.Utils.MJPEG;

import java.io.IOException;
import java.io.RandomAccessFile;

// Buffered little-endian writer over a RandomAccessFile; IOExceptions are rethrown unchecked.
public class BinaryWriter {
    private final RandomAccessFile file;
    private final byte[] buffer = new byte[64 * 1024];
    private int count;

    public BinaryWriter(String fileName) {
        try {
            file = new RandomAccessFile(fileName, "rw");
            // An existing file is truncated, so output always starts empty.
            file.setLength(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // The int whose little-endian bytes are the 4 ASCII chars, e.g. "MJPG".
    public static int FourCC(String code) {
        if (code.length() != 4) throw new IllegalArgumentException("FourCC needs 4 chars: " + code);
        // Only the low byte of each char is kept, and the first char becomes the lowest byte, so
        // the bytes appear on disk in string order.
        return (code.charAt(0) & 0xFF) | (code.charAt(1) & 0xFF) << 8
                | (code.charAt(2) & 0xFF) << 16 | (code.charAt(3) & 0xFF) << 24;
    }

    public void Write(int value) {
        // Flushes only when fewer than 4 bytes are free, so one value is never split across the
        // buffer and the file.
        if (buffer.length - count < 4) Flush();
        buffer[count++] = (byte) value;
        buffer[count++] = (byte) (value >> 8);
        buffer[count++] = (byte) (value >> 16);
        buffer[count++] = (byte) (value >> 24);
    }

    public void Write(short value) {
        if (buffer.length - count < 2) Flush();
        buffer[count++] = (byte) value;
        buffer[count++] = (byte) (value >> 8);
    }

    public void Write(byte value) {
        if (count == buffer.length) Flush();
        buffer[count++] = value;
    }

    public void Write(String fourCC) {
        Write(FourCC(fourCC));
    }

    public void Write(byte[] data, int offset, int length) {
        // Data that does not fit forces a flush; a block at least as large as the buffer then goes
        // straight to the file, and smaller ones are copied in.
        if (length > buffer.length - count) {
            Flush();
            if (length >= buffer.length) {
                try {
                    file.write(data, offset, length);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    public long Position() {
        try {
            // Buffered bytes are not on disk yet but will follow the file pointer, so they count
            // toward the position.
            return file.getFilePointer() + count;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void Seek(long position) {
        // Flushing first makes buffered bytes land at the old position, not at the new one.
        Flush();
        try {
            file.seek(position);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void Flush() {
        try {
            file.write(buffer, 0, count);
            // count is reset only after a successful write.
            count = 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void Close() {
        Flush();
        try {
            file.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
