/*
 * Writes AVI files through AviWriter into a temporary folder, reads the bytes back and walks the
 * RIFF chunk tree. Each chunk's offsets are recorded under its four-character code, and the tests
 * then check header fields, frame payloads and the idx1 index against the inputs. Because walk
 * demands that chunks exactly tile their parent, any wrong size field fails before the field
 * checks run. JUnit gives each test a fresh instance, so items never needs clearing between tests.
 */
package com.Zenritro.Roscopei2000.Utils.MJPEG;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AviWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] b;
    /**
     * A code maps to a list so that repeated chunks such as the per-frame 00dc ones keep every
     * occurrence in file order.
     */
    private final Map<String, List<int[]>> items = new HashMap<>();    // {item start, data start, size}

    /**
     * Reads little-endian, so the bytes 10 00 00 00 give 16.
     */
    private int i32(int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private String cc(int p) {
        return new String(b, p, 4);
    }

    private int[] item(String id) {
        // Asserts that the chunk appears exactly once. An id never seen makes items.get return
        // null and throws instead of failing the assertion.
        assertEquals(id, 1, items.get(id).size());
        return items.get(id).get(0);
    }

    // Records every chunk by fourcc (lists by their type) and checks that they tile their parent.
    private void walk(int p, int end) {
        while (p < end) {
            String id = cc(p);
            int size = i32(p + 4);
            boolean list = id.equals("RIFF") || id.equals("LIST");
            // Lists are keyed by their type code at p+8 (such as movi or idx1's siblings), so
            // their data start points at that type code.
            items.computeIfAbsent(list ? cc(p + 8) : id, k -> new ArrayList<>()).add(new int[]{p, p + 8, size});
            if (list) walk(p + 12, p + 8 + size);
            // Chunks with an odd size carry one pad byte: the 1001-byte frame advances p by
            // 8+1001+1 = 1010.
            p += 8 + size + (size & 1);
        }
        // Overshooting the parent's end also fails here, not just falling short.
        assertEquals(end, p);
    }

    private void parse(File f) throws Exception {
        b = Files.readAllBytes(f.toPath());
        assertEquals("RIFF", cc(0));
        // The RIFF size counts every byte after its own 8-byte header.
        assertEquals(b.length - 8, i32(4));
        walk(0, b.length);
    }

    private File write(byte[][] frames) {
        File f = new File(tmp.getRoot(), "t.avi");
        AviWriter aviWriter = new AviWriter(f.getPath());
        aviWriter.framesPerSecond = 17;
        AviVideoStream stream = aviWriter.AddVideoStream();
        stream.Width = 640;
        stream.Height = 480;
        stream.StreamCodec = BinaryWriter.FourCC("MJPG");
        stream.BitsPerPixel = 32;
        for (byte[] frame : frames) stream.WriteFrame(true, frame, 0, frame.length);
        aviWriter.Close();
        return f;
    }

    @Test
    public void writesFramesHeadersAndIndex() throws Exception {
        byte[][] frames = new byte[3][];
        int[] lengths = {1001, 20, 3000};
        Random r = new Random(1);
        for (int i = 0; i < 3; i++) {
            frames[i] = new byte[lengths[i]];
            r.nextBytes(frames[i]);
            // Each frame starts with the JPEG start-of-image marker FF D8.
            frames[i][0] = (byte) 0xFF;
            frames[i][1] = (byte) 0xD8;
        }
        parse(write(frames));
        assertEquals("AVI ", cc(8));
        int avih = item("avih")[1], strh = item("strh")[1], strf = item("strf")[1];
        // The main header holds microseconds per frame by integer division: 1000000/17 = 58823.
        assertEquals(1000000 / 17, i32(avih));
        assertEquals(3, i32(avih + 16));
        assertEquals(640, i32(avih + 32));
        assertEquals(480, i32(avih + 36));
        assertEquals("vids", cc(strh));
        assertEquals("MJPG", cc(strh + 4));
        assertEquals(17, i32(strh + 24));
        // Stream header: the rate at +24 is 17, the length at +32 is 3 frames, and the suggested
        // buffer at +36 equals the largest frame, 3000.
        assertEquals(3, i32(strh + 32));
        assertEquals(3000, i32(strh + 36));
        assertEquals(40, i32(strf));
        assertEquals(640, i32(strf + 4));
        assertEquals(480, i32(strf + 8));
        assertEquals("MJPG", cc(strf + 16));
        List<int[]> chunks = items.get("00dc");
        assertEquals(3, chunks.size());
        int movi = item("movi")[1], idx = item("idx1")[1];
        // Three index entries of 16 bytes each give 48.
        assertEquals(48, item("idx1")[2]);
        for (int i = 0; i < 3; i++) {
            int[] c = chunks.get(i);
            assertEquals(lengths[i], c[2]);
            assertArrayEquals(frames[i], Arrays.copyOfRange(b, c[1], c[1] + c[2]));
            assertEquals("00dc", cc(idx + 16 * i));
            // 0x10 is the AVI keyframe flag, matching WriteFrame(true, ...).
            assertEquals(0x10, i32(idx + 16 * i + 4));
            // Index offsets are relative to the movi type code and point at each chunk's header.
            assertEquals(c[0], movi + i32(idx + 16 * i + 8));
            assertEquals(lengths[i], i32(idx + 16 * i + 12));
        }
        // The first frame chunk sits right after the 4-byte movi type code.
        assertEquals(4, i32(idx + 8));
    }

    @Test
    public void emptyFileIsWellFormed() throws Exception {
        // With zero frames the file must still tile correctly, with zero counts, an empty idx1 and
        // no 00dc chunks.
        parse(write(new byte[0][]));
        assertEquals(0, i32(item("avih")[1] + 16));
        assertEquals(0, i32(item("strh")[1] + 32));
        assertEquals(0, item("idx1")[2]);
        assertNull(items.get("00dc"));
    }
}
