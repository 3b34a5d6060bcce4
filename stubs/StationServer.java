/*
 * Serves, on one loopback port, the HTTP endpoints of five Shoutcast-style stations: endless MP3
 * streams, a 7.html status line, two playlists and one recorded file. Per-station figures are
 * changed by setOnline and setSongTitle and by stream connections opening and closing. start binds
 * the port and starts accepting, each connection is answered on a pooled daemon thread, and close
 * shuts the socket, the client connections and the pool, then waits for the accept thread.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' radio servers (Shoutcast-style stream servers), which can't be had here.
 * One small HTTP server on localhost that, for each station S of Radio175327..Radio175331, serves:
 * <ul>
 * <li>{@code /S/stream1}, {@code /S/stream2}: live streams (audio/mpeg, no length, a chunk every ~100 ms
 * until the client goes);</li>
 * <li>{@code /S/7.html}: the status page
 * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>} built from the figures
 * kept here (current listeners = open stream connections of that station now);</li>
 * <li>{@code /Radio175327/station.pls}, {@code /Radio175330/station.pls}: playlists naming the station's two
 * streams on this server;</li>
 * <li>{@code /Radio175331/show.mp3}: a recorded show (audio/mpeg with Content-Length, HEAD too).</li>
 * </ul>
 * Anything else answers 404; a switched-off station ({@link #setOnline}) answers 503 on its streams and 7.html.
 * Run alone: {@code java stubs/StationServer.java [port]}; in tests: {@link #start(int)} ... {@link #close()}.
 */
public final class StationServer {
    public static final int PORT = 18753;

    private static final String[] STATIONS = {"Radio175327", "Radio175328", "Radio175329", "Radio175330", "Radio175331"};
    private static final int[] BITRATES = {64, 96, 128, 160, 192};
    private static final byte[] FRAME = new byte[417];
    private static final byte[] SHOW = new byte[FRAME.length * 720];

    static {
        // An MPEG-1 Layer III frame header (128 kbit/s, 44.1 kHz) and a silent frame body.
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        for (int i = 0; i < SHOW.length; i += FRAME.length) {
            System.arraycopy(FRAME, 0, SHOW, i, FRAME.length);
        }
    }

    private static final class Station {
        final int max;
        final int bitrate;
        volatile boolean online = true;
        volatile String songTitle;
        int current;
        int peak;
        final Set<String> addresses = new HashSet<>();

        Station(int max, int bitrate, String songTitle) {
            this.max = max;
            this.bitrate = bitrate;
            this.songTitle = songTitle;
        }
    }

    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "station-server");
        thread.setDaemon(true);
        return thread;
    });
    private final ServerSocket serverSocket;
    private final Thread acceptThread = new Thread(this::acceptLoop, "station-server-accept");

    private StationServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        acceptThread.setDaemon(true);
        for (int i = 0; i < STATIONS.length; i++) {
            stations.put(STATIONS[i], new Station(50 * (i + 1), BITRATES[i], STATIONS[i] + " live"));
        }
    }

    public static StationServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StationServer server = new StationServer(socket);
        server.acceptThread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Station server stand-in on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    public void setOnline(String station, boolean online) {
        stations.get(station).online = online;
    }

    public void setSongTitle(String station, String title) {
        stations.get(station).songTitle = title;
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
        try {
            // The port is only free again once the thread blocked in accept() has left it.
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String host = "localhost:" + serverSocket.getLocalPort();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = line.substring(5).trim();
                }
            }
            boolean head = request[0].equals("HEAD");
            String[] path = request.length > 1 ? request[1].split("\\?")[0].split("/") : new String[0];
            String id = path.length == 3 ? path[1] : "";
            Station station = stations.get(id);
            String name = station == null ? "" : path[2];
            OutputStream out = c.getOutputStream();
            if ((name.equals("stream1") || name.equals("stream2") || name.equals("7.html")) && !station.online) {
                respond(out, "503 Service Unavailable", "text/plain", "Station off\n", head);
            } else if (name.equals("stream1") || name.equals("stream2")) {
                stream(c, out, id, station, head);
            } else if (name.equals("7.html")) {
                String body;
                synchronized (station) {
                    body = station.current + ",1," + station.peak + "," + station.max + ","
                            + station.addresses.size() + "," + station.bitrate + "," + station.songTitle;
                }
                respond(out, "200 OK", "text/html", "<html><body>" + body + "</body></html>", head);
            } else if (name.equals("station.pls") && (id.equals("Radio175327") || id.equals("Radio175330"))) {
                StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=2\n");
                for (int i = 1; i <= 2; i++) {
                    pls.append("File").append(i).append("=http://").append(host).append('/').append(id)
                            .append("/stream").append(i).append('\n')
                            .append("Title").append(i).append('=').append(id).append(" stream ").append(i).append('\n')
                            .append("Length").append(i).append("=-1\n");
                }
                respond(out, "200 OK", "audio/x-scpls", pls.append("Version=2\n").toString(), head);
            } else if (name.equals("show.mp3") && id.equals("Radio175331")) {
                respond(out, "200 OK", "audio/mpeg", SHOW, head);
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found\n", head);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    private static void respond(OutputStream out, String status, String type, String body, boolean head) throws IOException {
        respond(out, status, type, body.getBytes(StandardCharsets.UTF_8), head);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static void stream(Socket client, OutputStream out, String id, Station station, boolean head) throws IOException {
        // Always a plain HTTP/1.1 reply with no in-band titles: an Icy-MetaData request header is
        // ignored and no icy-metaint is sent, whereas a Shoutcast server interleaves stream
        // metadata when the client asks for it.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + id + "\r\nicy-br: " + station.bitrate
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) {
            return;
        }
        synchronized (station) {
            station.current++;
            station.peak = Math.max(station.peak, station.current);
            station.addresses.add(client.getInetAddress().getHostAddress());
        }
        try {
            while (station.online) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // the server is closing
        } finally {
            synchronized (station) {
                station.current--;
            }
        }
    }
}
