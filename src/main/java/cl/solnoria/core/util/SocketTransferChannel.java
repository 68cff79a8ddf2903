package cl.solnoria.core.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket channel that carries one serialized object per send and per receive.
 */
public class SocketTransferChannel {
    
    private String server;
    private int port;
    /**
     * In milliseconds, used both to connect and as the read timeout.
     */
    private int timeout;
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    
    public SocketTransferChannel(String server, int port, int timeout) {
        this.server = server;
        this.port = port;
        this.timeout = timeout;
    }
    
    public void open() throws IOException {
        socket = new Socket();
        // A timeout of 0 waits without limit, both for the connect and for reads.
        socket.connect(new InetSocketAddress(server, port), timeout);
        // A receive that waits longer than timeout throws SocketTimeoutException.
        socket.setSoTimeout(timeout);
        // The output stream header is flushed before the input stream is created, so both ends
        // do not wait for each other's header.
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }
    
    /**
     * Sending the same object instance again writes only a back-reference, so later changes to it
     * do not reach the peer.
     */
    public void send(Object data) throws IOException {
        out.writeObject(data);
        out.flush();
    }
    
    public Object receive() throws IOException, ClassNotFoundException {
        return in.readObject();
    }
    
    /**
     * Closing the socket also closes both object streams; open() is needed again before further
     * use.
     */
    public void close() throws IOException {
        socket.close();
    }
}
