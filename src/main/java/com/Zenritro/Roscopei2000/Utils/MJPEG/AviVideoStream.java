/*
 * Holds the format values that AviWriter writes into the stream headers, and passes frames on to
 * the writer that created it.
 */
package com.Zenritro.Roscopei2000.Utils.MJPEG;

// The (single) video stream of an AviWriter. Width, Height, StreamCodec and BitsPerPixel may be
// set any time before AviWriter.Close(), the headers are rewritten then.
public class AviVideoStream {
    public int Width;
    public int Height;
    /**
     * Used both as the stream handler in strh and as the compression code in strf.
     */
    public int StreamCodec = BinaryWriter.FourCC("MJPG");
    public int BitsPerPixel = 24;
    private final AviWriter writer;

    /**
     * Package-private, so streams come only from AviWriter.AddVideoStream.
     */
    AviVideoStream(AviWriter writer) {
        this.writer = writer;
    }

    public void WriteFrame(boolean isKeyFrame, byte[] frameData, int startIndex, int count) {
        // Writes count bytes from startIndex as one frame chunk right away; nothing is kept here.
        writer.WriteFrame(isKeyFrame, frameData, startIndex, count);
    }
}
