/*
 * Stand-in for the XRPA print service, for this project's tests and tries; it is not the service.
 * It speaks what XRPAClient speaks (one byte[] object per request and per reply, over Object
 * streams), saves each printed document in a spool folder and keeps return-code counters per
 * doc type. JDK only, started with Java's single-file launcher:
 *
 *     java stubs/XRPAServer.java <port> <spoolDir>
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class XRPAServer {
    
    private static Path spoolDir;
    private static LocalDateTime startTime = LocalDateTime.now().withNano(0);
    /**
     * Counters per doc type name, counter i for return code i + 2 (codes 2 to 11).
     */
    private static TreeMap<String, int[]> counters = new TreeMap<>();
    
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        spoolDir = Paths.get(args[1]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("XRPA stand-in listening on " + server.getLocalSocketAddress() + ", started " + startTime());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }
    
    private static void serve(Socket socket) {
        String docTypeName = "";
        try (socket) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                ByteBuffer request = ByteBuffer.wrap((byte[]) in.readObject());
                int type = request.get();
                int rc = 0;
                String message = "";
                switch (type) {
                    case 1: // OPEN
                        String userName = getString(request);
                        getString(request);
                        docTypeName = getString(request);
                        if (userName.isEmpty())
                            rc = 1;
                        break;
                    case 2: // PRINT
                        Path file = spoolDir.resolve(getString(request));
                        try {
                            byte[] data = new GZIPInputStream(new ByteArrayInputStream(request.array(), request.position(), request.remaining())).readAllBytes();
                            Files.write(file, data, StandardOpenOption.CREATE_NEW);
                            message = file.getFileName().toString();
                        } catch (FileAlreadyExistsException e) {
                            rc = 5;
                        } catch (IOException e) {
                            rc = 10;
                        }
                        count(docTypeName, rc);
                        break;
                    case 3: // PING
                        message = startTime().toString();
                        break;
                    case 4: // STATS
                        message = stats();
                        break;
                    case 5: // RESTART
                        restart();
                        break;
                }
                reply(out, rc, message);
                if (type == 6) // END
                    System.exit(0);
                if (type == 7) // CLOSE
                    return;
            }
        } catch (IOException | ClassNotFoundException e) {
            // The caller went away; this connection ends.
        }
    }
    
    private static String getString(ByteBuffer request) {
        byte[] bytes = new byte[request.get()];
        request.get(bytes);
        return new String(bytes);
    }
    
    private static void reply(ObjectOutputStream out, int rc, String message) throws IOException {
        byte[] text = message.getBytes();
        byte[] reply = new byte[3 + text.length];
        reply[0] = (byte) rc;
        reply[1] = (byte) (text.length >> 8);
        reply[2] = (byte) text.length;
        System.arraycopy(text, 0, reply, 3, text.length);
        out.writeObject(reply);
        out.flush();
    }
    
    private static synchronized LocalDateTime startTime() {
        return startTime;
    }
    
    private static synchronized void count(String docTypeName, int rc) {
        int[] docTypeCounters = counters.computeIfAbsent(docTypeName, name -> new int[10]);
        if (rc != 0)
            docTypeCounters[rc - 2]++;
    }
    
    private static synchronized String stats() {
        StringBuilder s = new StringBuilder(String.format("%03d", counters.size()));
        for (Map.Entry<String, int[]> entry : counters.entrySet()) {
            s.append(String.format("%02d", entry.getKey().length())).append(entry.getKey());
            for (int counter : entry.getValue())
                s.append(String.format("%05d", counter));
        }
        return s.toString();
    }
    
    private static synchronized void restart() {
        startTime = LocalDateTime.now().withNano(0);
        counters.clear();
    }
}
