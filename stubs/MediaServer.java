/*
 * Stand-in for the stream and file server the app's remote tracks live on
 * (http://127.0.0.1:8765/remote_track.wav and the live stream http://127.0.0.1:8765/live).
 * Written from what the app asks of it; it listens on 127.0.0.1 only.
 *
 * Run from the project root, beside the app:
 *   java [-Dbitrate=128] [-DmaxListeners=32] stubs/MediaServer.java [port] [folder]
 *   port    default 8765
 *   folder  default stubs/media; GET or HEAD /<name> answers that file of the folder, 404 for others
 *   /live   streams the first non-empty audio file (.mp3 .ogg .wav .m4a .aac .flac) of the folder
 *           in name order, chosen at start, in a loop paced at its bitrate, until the listener hangs up
 *   /7.html the stream's statistics: current,status,peak,max,unique,bitrate,title
 * Settings (system properties):
 *   bitrate       kbit/s of the stream when its file gives none (WAV and MP3 headers do); default 128
 *   maxListeners  listeners the stream takes at once; more get 503; default 32
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {
    private static final String[] AUDIO = {".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac"};
    private static final int[][] MP3_KBPS = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};        // MPEG-2/2.5 layers II, III

    private static File folder;
    private static File stream;      // null when the folder holds no non-empty audio file
    private static int bitrate;      // kbit/s of the stream
    private static long loopStart;   // offset the loop goes back to
    private static final int maxListeners = Integer.getInteger("maxListeners", 32);
    private static final AtomicInteger current = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        folder = new File(args.length > 1 ? args[1] : "stubs/media");
        File[] files = folder.listFiles(f -> f.isFile() && f.length() > 0 && isAudio(f.getName()));
        if (files == null) {
            throw new IOException("not a folder: " + folder);
        }
        Arrays.sort(files);
        stream = files.length > 0 ? files[0] : null;
        bitrate = Integer.getInteger("bitrate", 128);
        if (stream != null) {
            readBitrate(stream);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MediaServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/, stream "
                + (stream == null ? "none" : stream.getName() + " at " + bitrate + " kbit/s"));
    }

    private static boolean isAudio(String name) {
        for (String ext : AUDIO) {
            if (name.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".flac")) return "audio/flac";
        return "application/octet-stream";
    }

    // WAV: byte rate of the "fmt " chunk. MP3: first frame header, after any ID3v2 tag; the loop
    // goes back to that frame. Others keep the bitrate setting.
    private static void readBitrate(File f) throws IOException {
        String name = f.getName().toLowerCase();
        byte[] b = new byte[(int) Math.min(f.length(), 64 * 1024)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(b);
            if (name.endsWith(".mp3") && b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                loopStart = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
                in.seek(loopStart);
                b = new byte[(int) Math.max(0, Math.min(f.length() - loopStart, 64 * 1024))];
                in.readFully(b);
            }
        }
        if (name.endsWith(".wav")) {
            long i = 12;
            while (i + 20 <= b.length && !new String(b, (int) i, 4, StandardCharsets.US_ASCII).equals("fmt ")) {
                i += 8 + ((le32(b, (int) i + 4) & 0xffffffffL) + 1 & ~1L);
            }
            if (i + 20 <= b.length && (le32(b, (int) i + 16) & 0xffffffffL) >= 125) {
                bitrate = (int) ((le32(b, (int) i + 16) & 0xffffffffL) * 8 / 1000);
            }
        } else if (name.endsWith(".mp3")) {
            for (int i = 0; i + 2 < b.length; i++) {
                int version = (b[i + 1] >> 3) & 3;
                int layer = (b[i + 1] >> 1) & 3;
                int index = (b[i + 2] >> 4) & 15;
                if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0 && version != 1 && layer != 0
                        && index != 0 && index != 15) {
                    bitrate = MP3_KBPS[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][index];
                    loopStart += i;
                    return;
                }
            }
            loopStart = 0;
        }
    }

    private static int le32(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = method.equals("HEAD");
            String name = ex.getRequestURI().getPath().substring(1);
            if (!head && !method.equals("GET")) {
                ex.sendResponseHeaders(405, -1);
            } else if (name.equals("7.html")) {
                boolean up = stream != null;
                byte[] body = ("<html><body>" + current.get() + "," + (up ? 1 : 0) + "," + peak.get() + ","
                        + maxListeners + "," + unique.size() + "," + (up ? bitrate : 0) + ","
                        + (up ? stream.getName() : "") + "</body></html>").getBytes(StandardCharsets.UTF_8);
                send(ex, head, "text/html", body.length, new ByteArrayInputStream(body));
            } else if (name.equals("live") && stream != null) {
                ex.getResponseHeaders().set("Content-Type", contentType(stream.getName()));
                if (head) {
                    ex.sendResponseHeaders(200, -1);
                } else {
                    live(ex);
                }
            } else if (name.isEmpty() || name.contains("/") || name.contains("..")
                    || !new File(folder, name).isFile()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                File f = new File(folder, name);
                try (InputStream in = new FileInputStream(f)) {
                    send(ex, head, contentType(name), f.length(), in);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, boolean head, String type, long length, InputStream in)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    // Streams the file in quarter-second chunks, sleeping so the average rate is the bitrate,
    // until a write fails (the listener hung up).
    private static void live(HttpExchange ex) throws IOException {
        int now = current.incrementAndGet();
        try {
            if (now > maxListeners) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            peak.accumulateAndGet(now, Math::max);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long bytesPerSecond = bitrate * 1000L / 8;
            byte[] chunk = new byte[(int) Math.max(1, bytesPerSecond / 4)];
            long start = System.currentTimeMillis(), sent = 0, from = 0;
            while (true) {
                try (InputStream in = new FileInputStream(stream)) {
                    in.skip(from);
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        out.write(chunk, 0, n);
                        out.flush();
                        sent += n;
                        long wait = start + sent * 1000 / bytesPerSecond - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                }
                from = loopStart;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            current.decrementAndGet();
        }
    }
}
