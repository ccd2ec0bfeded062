// CameraStub: a stand-in for the Wi-Fi inspection camera (a device), for running and
// testing the app on this machine. It is NOT the camera's firmware; it only speaks the
// TCP protocol that Utils/InspectionCamera.java reads and writes.
//
// Run:   java stubs/CameraStub.java FOLDER [BATTERY]
// Listens on 127.0.0.1:39625, one client at a time. On request it streams the folder's
// JPEGs as live video (with status datagrams), lists the folder and serves file chunks.
// Standard input: "battery N" sets the battery status, "capture" presses the capture button.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Three threads share the static state: the main thread accepts one client at a time and its serve
 * loop answers listing and chunk requests, the stream thread pushes frames while the streaming
 * flag is set, and the stdin thread changes battery and capture. Every socket write goes through
 * LOCK, so a reply never lands inside a frame's packets. The stream thread also checks that out is
 * still the connection it started with before writing. When a client disconnects, out is set back
 * to null and streaming to false, so nothing is written until the next client asks to stream.
 */
public class CameraStub {
    static final Object LOCK = new Object();               // guards all socket writes
    static final AtomicBoolean capture = new AtomicBoolean();
    static File dir;
    static volatile int battery = 4;
    static volatile boolean streaming;
    static volatile OutputStream out;                       // current client, or null

    public static void main(String[] a) throws Exception {
        if (a.length < 1 || a.length > 2 || !new File(a[0]).isDirectory()) {
            System.err.println("usage: java stubs/CameraStub.java FOLDER [BATTERY]");
            System.exit(2);
        }
        dir = new File(a[0]).getCanonicalFile();
        if (a.length > 1) battery = Integer.parseInt(a[1]);
        daemon(CameraStub::stdin);
        daemon(CameraStub::stream);
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress("127.0.0.1", 39625));
        System.out.println("listening on 127.0.0.1:39625");
        System.out.flush();
        while (true) {
            try (Socket s = ss.accept()) {
                s.setTcpNoDelay(true);
                streaming = false;
                out = new BufferedOutputStream(s.getOutputStream(), 8192);
                System.err.println("client connected");
                serve(new BufferedInputStream(s.getInputStream()));
            } catch (IOException e) {
                System.err.println("client error: " + e);
            } finally {
                streaming = false;
                out = null;
                System.err.println("client gone");
            }
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // Reads the app's 20-byte messages (plus the 256-byte name of a file chunk request).
    static void serve(InputStream in) throws IOException {
        while (true) {
            byte[] h = in.readNBytes(20);
            if (h.length < 20) return;
            if (h[0] != 66 || h[1] != 107 || h[2] != 56 || h[3] != 75) continue;
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            if (h[4] == 2) {
                streaming = h[7] == 0;
            } else if (h[4] == 6 && h[5] == 1) {
                send(listing(b.getInt(8)));
            } else if (h[4] == 6 && h[5] == 2) {
                byte[] n = in.readNBytes(256);
                if (n.length < 256) return;
                int z = 0;
                while (z < 256 && n[z] != 0) z++;
                String name = new String(n, 0, z, StandardCharsets.ISO_8859_1);
                send(chunk(b.getInt(8), name, b.getInt(12), b.getInt(16)));
            }
        }
    }

    static void send(byte[] m) throws IOException {
        synchronized (LOCK) {
            OutputStream o = out;
            if (o == null) return;
            o.write(m);
            o.flush();
        }
    }

    // A message buffer of the given size, starting with the 20-byte header of the given type.
    static ByteBuffer msg(int type, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {66, 107, 56, 75, (byte) type}).position(20);
        return b;
    }

    static File[] files() {
        File[] fs = dir.listFiles(File::isFile);
        if (fs == null) fs = new File[0];
        Arrays.sort(fs, Comparator.comparing(File::getName));
        return fs;
    }

    static String base(String n) {
        int i = n.lastIndexOf('.');
        return (i < 0 ? n : n.substring(0, i)).toUpperCase(Locale.ROOT);
    }

    static byte[] listing(int id) {
        File[] all = files();
        Set<String> wavs = new HashSet<>();
        List<File> fs = new ArrayList<>();
        for (File f : all) {
            if (f.getName().toUpperCase(Locale.ROOT).endsWith(".WAV")) wavs.add(base(f.getName()));
            if (f.getName().length() <= 15) fs.add(f);
        }
        ByteBuffer b = msg(7, 28 + 28 * fs.size());
        b.putInt(id).putInt(fs.size());
        for (File f : fs) {
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
            int date = Math.max(0, t.getYear() - 1980) << 9 | t.getMonthValue() << 5 | t.getDayOfMonth();
            int time = t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
            byte[] name = Arrays.copyOf(f.getName().getBytes(StandardCharsets.US_ASCII), 16);
            b.putShort((short) date).putShort((short) time).putInt((int) f.length()).put(name)
             .putInt(wavs.contains(base(f.getName())) ? 1 : 0);
        }
        return b.array();
    }

    static byte[] chunk(int id, String name, int pos, int len) throws IOException {
        byte[] d = new byte[0];
        File f = new File(dir, name).getCanonicalFile();
        if (f.isFile() && dir.equals(f.getParentFile()) && pos >= 0 && len > 0) {
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                d = new byte[(int) Math.max(0, Math.min(len, r.length() - pos))];
                r.seek(pos);
                r.readFully(d);
            }
        }
        return msg(8, 28 + d.length).putInt(id).putInt(d.length).put(d).array();
    }

    // Live video: while streaming, one JPEG frame then one status datagram, about 15 a second.
    static void stream() {
        int next = 0, frameNum = 0;
        while (true) {
            long t0 = System.currentTimeMillis();
            OutputStream o = out;
            if (streaming && o != null) {
                try {
                    List<File> js = new ArrayList<>();
                    for (File f : files()) {
                        String n = f.getName().toLowerCase(Locale.ROOT);
                        if ((n.endsWith(".jpg") || n.endsWith(".jpeg")) && f.length() > 0) js.add(f);
                    }
                    byte[] jpg = js.isEmpty() ? new byte[0] : Files.readAllBytes(js.get(next++ % js.size()).toPath());
                    next %= Math.max(1, js.size());
                    synchronized (LOCK) {
                        if (streaming && o == out) {
                            int n = (jpg.length + 4095) / 4096;
                            for (int p = 0; p < n; p++) {
                                int off = p * 4096, len = Math.min(4096, jpg.length - off);
                                ByteBuffer h = msg(1, 20);
                                h.putShort(6, (short) frameNum).putShort(8, (short) p).putShort(10, (short) n)
                                 .putInt(12, len).putInt(16, jpg.length);
                                o.write(h.array());
                                o.write(jpg, off, len);
                                o.write(new byte[4]);
                            }
                            if (n > 0) frameNum = (frameNum + 1) & 0xFFFF;
                            byte[] s = msg(2, 20).array();
                            s[15] = (byte) battery;
                            s[16] = (byte) (capture.getAndSet(false) ? 1 : 0);
                            s[18] = 1;
                            o.write(s);
                            o.flush();
                        }
                    }
                } catch (IOException e) {
                    System.err.println("stream error: " + e);   // the reader sees the client go, too
                }
            }
            try {
                Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - t0)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void stdin() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
            for (String l; (l = r.readLine()) != null; ) {
                String[] w = l.trim().split("\\s+");
                try {
                    if (w.length == 2 && w[0].equals("battery")) battery = Integer.parseInt(w[1]);
                    else if (w.length == 1 && w[0].equals("capture")) capture.set(true);
                    else if (!w[0].isEmpty()) System.err.println("unknown command: " + l);
                } catch (NumberFormatException e) {
                    System.err.println("bad battery value: " + l);
                }
            }
        } catch (IOException ignored) { }
    }
}
