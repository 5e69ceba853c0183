package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Stands in for the camera (a Bluetooth LE + Wi-Fi device). It keeps its own state and answers each
 * 20-byte frame from it as the app's CameraLink builds and parses them: set frames (command word
 * N | 0x10000) change the state, queries (N) read it. Its Wi-Fi side is a TCP listener on the
 * loopback address that pushes live JPEG frames and file pages and takes a firmware upload.
 */
public class CameraDevice {
    private static final int SET = 0x10000;

    /** Simple settings by command number: the u32 argument of the last set frame. */
    private final Map<Integer, Integer> settings = new HashMap<>();
    private int width = 1920;
    private int height = 1080;
    private int processState;
    private int batteryPercent = 80;
    private boolean externalPower;
    private final int capacityKb = 64000000;
    private int usedKb = 12000000;
    private boolean wifiStarted;
    private int wifiConnectionType;
    private int wifiConnectionStatus;
    private int bootReports;
    private String ssid = "";
    private String password = "";
    private final List<String> networks = new ArrayList<>();
    private byte[] networkText = new byte[0];
    private int networkOffset;
    private final byte[] schedule = new byte[6];
    private int resetProgress = 100;
    private boolean resetting;
    private long clock;
    private final List<Movie> movies = new ArrayList<>();
    private int listIndex;
    private String currentFile = "";
    private int firmwareSize;
    private byte[] firmware;

    private final ServerSocket server;
    private Socket client;
    private Consumer<byte[]> notifier = reply -> { };

    /**
     * A file on the camera's card: a movie of JPEG frames (streamed, or .TLV time-lapse with
     * sound), a whole .MP4 movie, or a photo of one. Its time is also its id.
     */
    static class Movie {
        final String name;
        final int id;
        final int time;
        final int frames;

        Movie(String name, int time, int frames) {
            this.name = name;
            this.id = time;
            this.time = time;
            this.frames = frames;
        }

        /** The file's bytes: for an .MP4 movie its frames made into an MP4 by Debian's ffmpeg. */
        byte[] file() throws IOException {
            File out = File.createTempFile("camera", ".mp4");
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "image2pipe", "-framerate", "24",
                    "-c:v", "mjpeg", "-i", "-", "-c:v", "mpeg4", out.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream input = ffmpeg.getOutputStream()) {
                for (int i = 0; i < frames; i++) {
                    input.write(jpeg(320, 240, i));
                }
            }
            try {
                ffmpeg.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] data = Files.readAllBytes(out.toPath());
            out.delete();
            return data;
        }
    }

    public CameraDevice(String... networkNames) throws IOException {
        int[][] defaults = {{1, 20}, {2, 2}, {5, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0}, {13, 30}, {20, 1080},
                {21, 1920}, {31, 0}, {44, 1}, {55, 6}, {57, 0}, {58, 3}, {59, 180}, {62, 0}, {53, 0}};
        for (int[] setting : defaults) {
            settings.put(setting[0], setting[1]);
        }
        for (String name : networkNames) {
            networks.add(name);
        }
        // Newest first, over two days.
        movies.add(new Movie("STRM0002.MJP", 1700056800, 30));
        movies.add(new Movie("LAPS0001.TLV", 1700053200, 24));
        movies.add(new Movie("MOV_0001.MP4", 1700049600, 12));
        movies.add(new Movie("STRM0001.MJP", 1699963200, 12));
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptClients, "camera-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Where replies that come later than their frame (the firmware upload's) are sent. */
    public void setNotifier(Consumer<byte[]> notifier) {
        this.notifier = notifier;
    }

    public synchronized int getSetting(int command) {
        return settings.get(command);
    }

    public synchronized int getProcessState() {
        return processState;
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized List<String> getMovieNames() {
        List<String> names = new ArrayList<>();
        for (Movie movie : movies) {
            names.add(movie.name);
        }
        return names;
    }

    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** The replies to one 20-byte frame (none for a reset, or until an upload arrives). */
    public synchronized List<byte[]> answer(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int word = in.getInt(0);
        int command = word & 0xFFFF;
        boolean set = (word & SET) != 0;
        int arg = in.getInt(4);
        ByteBuffer out = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0, word);
        List<byte[]> replies = new ArrayList<>();
        replies.add(out.array());
        switch (command) {
            case 0:
                out.put(4, (byte) 0x50).put(5, (byte) 0x02);
                break;
            case 14:
                if (set) {
                    width = in.getShort(4) & 0xFFFF;
                    height = in.getShort(6) & 0xFFFF;
                }
                out.putShort(4, (short) width).putShort(6, (short) height);
                break;
            case 16:
                out.putInt(4, usedKb);
                break;
            case 17:
                out.putInt(4, capacityKb);
                break;
            case 18:
                if (set && (arg == 0 || arg == 1 || arg == 3 || arg == 5 || arg == 6)) {
                    processState = arg;
                }
                out.putInt(4, processState);
                break;
            case 22:
                // 'MAMB': back to factory settings; the camera restarts and does not answer.
                settings.put(1, 20);
                settings.put(13, 30);
                settings.put(5, 0);
                settings.put(2, 2);
                settings.put(57, 0);
                resetProgress = 0;
                resetting = true;
                replies.clear();
                break;
            case 23:
                if (set) {
                    // Scan for networks; the status report then says the scan is done (15).
                    networkText = String.join("\0", networks).getBytes(StandardCharsets.UTF_8);
                    networkOffset = 0;
                    wifiConnectionStatus = 15;
                } else {
                    networkOffset = 0;
                    putNetworkChunk(out);
                }
                break;
            case 24:
                putNetworkChunk(out);
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                String text = new String(frame, 4, 16, StandardCharsets.UTF_8).replace("\0", "");
                if (command <= 26) {
                    ssid = (command == 25 ? "" : ssid) + text;
                } else {
                    password = (command == 27 ? "" : password) + text;
                }
                out.put(4, frame, 4, 16);
                break;
            case 29:
                out.put(4, new byte[]{127, 0, 0, 1}).put(8, new byte[]{(byte) 255, 0, 0, 0});
                out.putShort(12, (short) getPort()).putShort(14, (short) 640);
                out.put(16, (byte) (int) settings.get(55)).put(17, (byte) 80);
                break;
            case 31:
                if (set) {
                    // 0: the camera opens its own network; 1: it joins the network sent by 25-28.
                    settings.put(31, arg);
                    wifiStarted = true;
                    wifiConnectionType = arg;
                    wifiConnectionStatus = 7;
                }
                out.putInt(4, settings.get(31));
                break;
            case 32:
            case 127:
                // The camera restarts its Wi-Fi: the boot loader shows in the next two status reports.
                wifiStarted = false;
                wifiConnectionStatus = 0;
                bootReports = 2;
                break;
            case 33:
                pushFrame(0x21, 0, frame[11] & 0xFF, jpeg(320, 240, frame[11] & 0xFF));
                break;
            case 34:
            case 35:
                if (command == 34) {
                    listIndex = 0;
                }
                if (listIndex < movies.size()) {
                    byte[] name = movies.get(listIndex++).name.getBytes(StandardCharsets.UTF_8);
                    out.put(8, name, 0, Math.min(12, name.length));
                } else {
                    listIndex = 0;
                    out.putInt(4, 1);
                }
                break;
            case 36:
            case 37:
            case 40:
            case 41:
            case 46:
            case 51:
                currentFile = new String(frame, 4, 16, StandardCharsets.UTF_8).replace("\0", "").trim();
                Movie movie = findMovie(currentFile);
                if (command == 41 && currentFile.endsWith(".RCF")) {
                    // A firmware file is announced: accepted, the image follows over TCP.
                    out.putInt(4, 0);
                } else if (movie == null) {
                    out.putInt(4, 1);
                } else if (command == 36) {
                    out.putInt(4, movie.time).putInt(8, movie.frames * 1000 / 24).putShort(12, (short) 320)
                            .putShort(14, (short) 240).putShort(16, (short) 24).put(18, (byte) movie.frames);
                } else if (command == 37) {
                    out.putInt(8, movie.id);
                } else if (command == 40) {
                    movies.remove(movie);
                    usedKb -= movie.frames * 100;
                } else if (command == 46) {
                    out.putInt(4, movie.id).putInt(8, movie.frames);
                } else if (command == 51) {
                    out.putInt(4, 24);
                }
                break;
            case 38:
                // [value u32][type | 0x1000 u16][level u8]: of the file with id value, 35/43 = its
                // thumbnail, 37 = its data, 39 = its picture; the level comes back as the quantity.
                Movie file = findMovie(arg);
                int kind = in.getShort(8) & 0xFF;
                try {
                    if (file != null) {
                        pushFrame(kind, frame[10] & 0xFF, 0, kind == 37 ? file.file() : jpeg(160, 120, file.id));
                    }
                } catch (IOException e) {
                    // Without ffmpeg the file cannot be made; the app waits out its timeout.
                }
                break;
            case 39:
                // [value u32][1][1][type | 0x1000 u16][a u8][b u8] of the current file: 38 = frame
                // value, 34/42/44 = the thumbnail; a comes back as the quantity, b as the frame number.
                Movie current = findMovie(currentFile);
                if (current != null) {
                    pushFrame(in.getShort(12) & 0xFF, frame[14] & 0xFF, frame[15] & 0xFF,
                            (in.getShort(12) & 0xFF) == 38 ? jpeg(320, 240, arg) : jpeg(160, 120, current.id));
                }
                break;
            case 42:
                firmwareSize = arg;
                replies.clear();
                break;
            case 49:
            case 52:
                // [first u32][1][1][type | 0x1000 u16][a u8][b u8][count u32] of the current file.
                Movie paged = findMovie(currentFile);
                if (paged != null) {
                    pushPage(in.getShort(12) & 0xFF, arg, Math.max(0, Math.min(in.getInt(16), paged.frames - arg)),
                            frame[15] & 0xFF);
                }
                break;
            case 63:
                if (set) {
                    System.arraycopy(frame, 4, schedule, 0, schedule.length);
                }
                out.put(4, schedule);
                break;
            case 258:
                clock = in.getLong(4);
                out.putLong(4, clock);
                break;
            case 259:
                if (resetting && resetProgress == 100) {
                    // The reset is through and the camera restarts: this query gets no answer.
                    resetting = false;
                    replies.clear();
                    break;
                }
                resetProgress = Math.min(100, resetProgress + 50);
                out.putInt(4, resetProgress);
                break;
            case 260:
                putStatus(out);
                break;
            default:
                if (set) {
                    settings.put(command, arg);
                }
                if (settings.containsKey(command)) {
                    out.putInt(4, settings.get(command));
                }
        }
        return replies;
    }

    private void putNetworkChunk(ByteBuffer out) {
        int length = Math.max(0, Math.min(16, networkText.length - networkOffset));
        out.put(4, networkText, networkOffset, length);
        networkOffset += length;
    }

    /** The status report of reply 260, packed as CameraState.StatusReport reads it. */
    private void putStatus(ByteBuffer out) {
        int bootLoader = 0;
        if (bootReports > 0) {
            bootReports--;
            bootLoader = 1;
        }
        out.put(4, (byte) (1 | batteryPercent << 1));
        out.put(5, (byte) (externalPower ? 1 : 0));
        out.putInt(8, batteryPercent * 42);
        out.put(12, (byte) (processState | (wifiStarted ? 1 << 5 : 0) | wifiConnectionType << 6));
        out.put(13, (byte) wifiConnectionStatus);
        out.put(14, (byte) (batteryPercent < 10 ? 1 << 4 : 0));
        out.put(15, (byte) (bootLoader << 4));
        out.putInt(16, usedKb);
    }

    private Movie findMovie(String name) {
        for (Movie movie : movies) {
            if (movie.name.equals(name)) {
                return movie;
            }
        }
        return null;
    }

    private Movie findMovie(int id) {
        for (Movie movie : movies) {
            if (movie.id == id) {
                return movie;
            }
        }
        return null;
    }

    /** A picture that tells frames apart by colour and number. */
    static byte[] jpeg(int w, int h, int number) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((number % 12) / 12f, 0.6f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(number), w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** [type][0x10][quantity][frame number][length u32][payload] */
    private void pushFrame(int type, int quantity, int frameNumber, byte[] payload) {
        ByteBuffer message = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.put((byte) type).put((byte) 0x10).put((byte) quantity).put((byte) frameNumber);
        message.putInt(payload.length).put(payload);
        send(message.array());
    }

    /**
     * A page of count frames from first (type 41), each with its sound after it for type 40: a
     * 440 Hz tone, 16-bit stereo PCM at 44.1 kHz, one frame's time (24 frames a second) long.
     */
    private void pushPage(int type, int first, int count, int number) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int samples = 44100 / 24;
        for (int i = 0; i < count; i++) {
            byte[] picture = jpeg(320, 240, first + i);
            ByteBuffer entry = ByteBuffer.allocate(16 + picture.length + (type == 40 ? 8 + samples * 4 : 0))
                    .order(ByteOrder.LITTLE_ENDIAN);
            entry.put("FRAM".getBytes(StandardCharsets.US_ASCII)).putInt(first + i);
            entry.put("JPEG".getBytes(StandardCharsets.US_ASCII)).putInt(picture.length).put(picture);
            if (type == 40) {
                entry.put("AUDI".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 4);
                for (int n = (first + i) * samples; n < (first + i + 1) * samples; n++) {
                    short level = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 44100));
                    entry.putShort(level).putShort(level);
                }
            }
            entries.write(entry.array(), 0, entry.capacity());
        }
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.put((byte) type).put((byte) 0x10).put((byte) count).put((byte) number).putInt(entries.size());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(header.array(), 0, 8);
        page.write(entries.toByteArray(), 0, entries.size());
        send(page.toByteArray());
    }

    private void send(byte[] bytes) {
        Socket socket = client;
        if (socket == null) {
            return;
        }
        try {
            OutputStream output = socket.getOutputStream();
            synchronized (socket) {
                output.write(bytes);
                output.flush();
            }
        } catch (IOException e) {
            client = null;
        }
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                client = socket;
                Thread reader = new Thread(() -> readUploads(socket), "camera-upload");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The app's only message: a firmware image, [65578 u32][length u32][image]. */
    private void readUploads(Socket socket) {
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[8];
                input.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int word = fields.getInt();
                byte[] image = new byte[fields.getInt()];
                input.readFully(image);
                ByteBuffer reply = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                synchronized (this) {
                    firmware = image;
                    reply.putInt(0, word).putInt(4, image.length == firmwareSize ? 0 : 1);
                }
                notifier.accept(reply.array());
            }
        } catch (IOException e) {
            // The app closed the link.
        }
    }

    public void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
