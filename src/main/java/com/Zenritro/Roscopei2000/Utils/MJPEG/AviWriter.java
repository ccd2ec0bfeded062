/*
 * Builds the file in one pass and patches it at the end. The constructor opens the RIFF list;
 * AddVideoStream writes placeholder headers and opens the movi list; each WriteFrame appends a
 * '00dc' chunk and records its flags, offset and size; and Close writes the idx1 index, fills in
 * the open list sizes and seeks back to rewrite the headers with the final frame count, largest
 * frame and picture size. The calls must come in that order, and frames after Close throw. The
 * rewrite works because every header has a fixed size, so both passes take the same bytes.
 */
package com.Zenritro.Roscopei2000.Utils.MJPEG;

import java.util.Arrays;

// Writes a plain AVI 1.0 file (RIFF 'AVI ': LIST 'hdrl', LIST 'movi', 'idx1') with one video stream.
public class AviWriter {
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    public int framesPerSecond = 25;
    private final BinaryWriter writer;
    private final RiffItem riff;
    private RiffItem movi;
    private AviVideoStream videoStream;
    /**
     * Three ints per frame, with room for 256 frames at the start; the array doubles when full.
     */
    private int[] index = new int[3 * 256];    // flags, offset, size per frame
    private int frameCount;
    private int maxFrameSize;
    private boolean closed;

    public AviWriter(String fileName) {
        writer = new BinaryWriter(fileName);
        riff = OpenList("RIFF", "AVI ");
    }

    public AviVideoStream AddVideoStream() {
        if (videoStream != null) throw new IllegalStateException("only one video stream is supported");
        videoStream = new AviVideoStream(this);
        WriteHeaders();    // reserves the space, rewritten with the final values at Close
        // movi stays open until Close, and frame offsets are measured from its data start.
        movi = OpenList("LIST", "movi");
        return videoStream;
    }

    void WriteFrame(boolean isKeyFrame, byte[] data, int offset, int length) {
        if (closed) throw new IllegalStateException("AviWriter is closed");
        // The chunk size is known up front, so CloseItem only adds a pad byte when length is odd.
        RiffItem chunk = OpenItem("00dc", length);
        writer.Write(data, offset, length);
        CloseItem(chunk);
        // Example: the entry for frame index 256 needs 771 ints, more than 768, so the array grows
        // to 1536.
        if (3 * frameCount + 3 > index.length) index = Arrays.copyOf(index, index.length * 2);
        index[3 * frameCount] = isKeyFrame ? AVIIF_KEYFRAME : 0;
        // The offset is taken from movi.dataStart, which OpenList leaves at the 'movi' type code.
        index[3 * frameCount + 1] = (int) (chunk.ItemStart() - movi.dataStart);
        index[3 * frameCount + 2] = length;
        frameCount++;
        maxFrameSize = Math.max(maxFrameSize, length);
    }

    public void Close() {
        if (closed) return;
        // Close without a stream still writes complete headers for an empty file.
        if (videoStream == null) AddVideoStream();
        // Set before movi is closed, so no frame can be written after the list ends.
        closed = true;
        CloseItem(movi);
        // Each index entry is 16 bytes: chunk id, flags, offset and size.
        RiffItem idx1 = OpenItem("idx1", 16 * frameCount);
        for (int i = 0; i < frameCount; i++) {
            writer.Write("00dc");
            writer.Write(index[3 * i]);
            writer.Write(index[3 * i + 1]);
            writer.Write(index[3 * i + 2]);
        }
        CloseItem(idx1);
        CloseItem(riff);
        // riff.dataStart points at the 'AVI ' type, and four bytes on is where the hdrl list
        // began.
        writer.Seek(riff.dataStart + 4);
        WriteHeaders();
        writer.Close();
    }

    private void WriteHeaders() {
        AviVideoStream s = videoStream;
        RiffItem hdrl = OpenList("LIST", "hdrl");
        RiffItem avih = OpenItem("avih", 56);
        // Microseconds per frame, e.g. 40000 at 25 fps; a rate of zero writes 0 instead of
        // dividing by zero.
        writer.Write(framesPerSecond > 0 ? 1000000 / framesPerSecond : 0);
        // The byte rate is estimated as the largest frame times the frame rate.
        writer.Write(maxFrameSize * framesPerSecond);
        writer.Write(0);                  // padding granularity
        writer.Write(AVIF_HASINDEX);
        writer.Write(frameCount);
        writer.Write(0);                  // initial frames
        writer.Write(1);                  // streams
        writer.Write(maxFrameSize);
        writer.Write(s.Width);
        writer.Write(s.Height);
        // Four reserved ints fill avih to its declared 56 bytes.
        for (int i = 0; i < 4; i++) writer.Write(0);
        CloseItem(avih);
        RiffItem strl = OpenList("LIST", "strl");
        RiffItem strh = OpenItem("strh", 56);
        writer.Write("vids");
        writer.Write(s.StreamCodec);
        writer.Write(0);                  // flags
        writer.Write((short) 0);          // priority
        writer.Write((short) 0);          // language
        writer.Write(0);                  // initial frames
        writer.Write(1);                  // scale
        writer.Write(framesPerSecond);    // rate
        writer.Write(0);                  // start
        writer.Write(frameCount);         // length
        writer.Write(maxFrameSize);
        writer.Write(-1);                 // quality
        writer.Write(0);                  // sample size
        writer.Write((short) 0);
        writer.Write((short) 0);
        // The right and bottom of the frame rectangle, as 16-bit values.
        writer.Write((short) s.Width);
        writer.Write((short) s.Height);
        CloseItem(strh);
        RiffItem strf = OpenItem("strf", 40);
        // strf is a 40-byte bitmap info header whose first field is its own size.
        writer.Write(40);
        writer.Write(s.Width);
        writer.Write(s.Height);
        writer.Write((short) 1);
        writer.Write((short) s.BitsPerPixel);
        writer.Write(s.StreamCodec);
        // Image size in bytes, e.g. 640x480 at 24 bits gives 921600.
        writer.Write(s.Width * s.Height * s.BitsPerPixel / 8);
        for (int i = 0; i < 4; i++) writer.Write(0);
        CloseItem(strf);
        CloseItem(strl);
        CloseItem(hdrl);
    }

    // Writes an item header; a negative size is a placeholder that CloseItem fills in.
    private RiffItem OpenItem(String fourCC, int size) {
        writer.Write(fourCC);
        writer.Write(size);
        // The item's data starts right after the 8-byte header just written.
        return new RiffItem(writer.Position(), size);
    }

    private RiffItem OpenList(String fourCC, String listType) {
        // A list always gets a placeholder size, which is filled in when it is closed.
        RiffItem list = OpenItem(fourCC, -1);
        writer.Write(listType);
        return list;
    }

    private void CloseItem(RiffItem item) {
        long end = writer.Position();
        if (item.DataSize < 0) {
            // The size covers everything written since the header, including nested items and
            // their pad bytes.
            item.DataSize = (int) (end - item.dataStart);
            writer.Seek(item.DataSizeStart());
            writer.Write(item.DataSize);
            // Seeking back to the end lets writing continue after the item.
            writer.Seek(end);
        }
        // RIFF items start on even offsets, and the pad byte is not counted in the size.
        if ((item.DataSize & 1) != 0) writer.Write((byte) 0);
    }
}
