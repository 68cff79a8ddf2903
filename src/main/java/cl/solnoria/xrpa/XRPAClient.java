/*
 * Speaks a small binary request/response protocol over the socket channel inherited from
 * SocketTransferChannel, and also works as a command-line tool. Each public operation builds an
 * XRPARequest. sendReceive encodes it into one byte frame whose first byte is the request type,
 * sends it, and decodes the reply into an XRPAResponse holding a return code and a message. The
 * channel must be opened with open, which also sends the OPEN handshake, before any other request;
 * close sends CLOSE and then shuts the channel. The opened flag is the only per-instance state,
 * and close checks it.
 */
package cl.solnoria.xrpa;

import cl.solnoria.core.util.Padder;
import cl.solnoria.core.util.SocketTransferChannel;
import cl.solnoria.core.util.ZipUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

public class XRPAClient extends SocketTransferChannel {
    
    /**
     * True only when the system property xrpa.debug equals "true" in any case; sendReceive then
     * prints each sent and received frame.
     */
    private static boolean debug = Boolean.getBoolean("xrpa.debug");
    
    /**
     * Parallel to commandTypes: main maps commands[i] to commandTypes[i], so both arrays must keep
     * the same order and length.
     */
    public static final String[] commands = {"ping", "stats", "restart", "end" };
    /**
     * main switches on these request types.
     */
    private static final int[] commandTypes = { XRPARequest.REQ_TYPE_PING, XRPARequest.REQ_TYPE_STATS,
                                                XRPARequest.REQ_TYPE_RESTART, XRPARequest.REQ_TYPE_END };
    
    /**
     * Set as soon as the channel opens, before the OPEN handshake answers, so close still sends
     * CLOSE after a failed handshake.
     */
    private boolean opened = false;
    
    public XRPAClient(String server, int port, int timeout) {
        super(server, port, timeout);
    }
    
    public void open() throws IOException {
        // Opens as user ROOT with empty system and document-type names, which encode as
        // zero-length fields.
        open("ROOT", "", "");
    }
    
    public void open(String userName, String systemName, String docTypeName) throws IOException {
        // The channel must be open before the handshake, because sendReceive sends through it.
        super.open();
        opened = true;
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_OPEN);
        request.setUserName(userName);
        request.setSystemName(systemName);
        request.setDocTypeName(docTypeName);
        XRPAResponse response = sendReceive(request);
        int rc = response.getRC();
        // A non-zero rc leaves the channel open and opened set, so the caller should still call
        // close.
        if (rc != 0)
            throw new IOException("open failed. rc=" + rc);
    }
    
    public String ping() throws IOException {
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_PING);
        XRPAResponse response = sendReceive(request);
        int rc = response.getRC();
        if (rc != 0)
            throw new IOException("ping failed. rc=" + rc);
        // On rc 0 the reply text is returned unchanged; main prints it as the boot date and time.
        return response.getMessage();
    }
    
    public TreeMap stats() throws IOException {
        TreeMap docTypeStats = new TreeMap();
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_STATS);
        XRPAResponse response = sendReceive(request);
        int rc = response.getRC();
        if (rc != 0)
            throw new IOException("stats failed. rc=" + rc);
        String message = response.getMessage();
        // The reply is fixed-width decimal text: a 3-digit count of document types, then for each
        // type a 2-digit name length, the name, and one 5-digit counter for every entry of
        // XRPAResponseRC.descriptions except two. For example, "001" + "04" + "ABCD" + ten 5-digit
        // fields is 59 characters and yields ABCD mapped to an int[10]. Short text throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        int nDocTypes = Integer.parseInt(message.substring(0, 3));
        int offset = 3;
        for (int i = 0; i < nDocTypes; i++) {
            int docTypeNameLength = Integer.parseInt(message.substring(offset, offset + 2));
            offset += 2;
            String docTypeName = message.substring(offset, offset + docTypeNameLength);
            offset += docTypeNameLength;
            int[] stats = new int[XRPAResponseRC.descriptions.length - 2];
            for (int j = 0; j < stats.length; j++) {
                stats[j] = Integer.parseInt(message.substring(offset, offset + 5));
                offset += 5;
            }
            // A repeated name replaces the earlier entry; the TreeMap keeps names sorted for
            // printDocTypeStats.
            docTypeStats.put(docTypeName, stats);
        }
        return docTypeStats;
    }
    
    public void restart() throws IOException {
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_RESTART);
        XRPAResponse response = sendReceive(request);
        int rc = response.getRC();
        if (rc != 0)
            throw new IOException("restart failed. rc=" + rc);
    }
    
    public void end() throws IOException {
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_END);
        XRPAResponse response = sendReceive(request);
        int rc = response.getRC();
        if (rc != 0)
            throw new IOException("end failed. rc=" + rc);
    }
    
    public XRPAResponse print(String docID, String docFormat, byte[] content) throws IOException {
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_PRINT);
        // Sent as one length-prefixed field, so docID, the dot and docFormat together must encode
        // to at most 127 bytes.
        request.setDocumentName(docID + '.' + docFormat);
        // The gzipped bytes go last in the frame with no length prefix, so the frame's end marks
        // their end.
        request.setData(ZipUtils.gzip(content));
        // Unlike the other operations, the return code is not checked here; the caller compares it
        // against XRPAResponseRC.
        return sendReceive(request); 
    }
    
    public XRPAResponse sendReceive(XRPARequest request) throws IOException {
        byte[] requestData = null;
        // Starts at 1 because byte 0 is reserved for the request type, which is written after the
        // switch.
        int offset = 1;
        switch (request.getType()) {
            case XRPARequest.REQ_TYPE_OPEN:
                byte[] userName = request.getUserName().getBytes();
                byte[] systemName = request.getSystemName().getBytes();
                byte[] docTypeName = request.getDocTypeName().getBytes();
                // Type byte, then three one-byte length prefixes, each followed by its field
                // encoded with the platform default charset. For user ROOT and two empty names
                // this gives 1+1+4+1+0+1+0 = 8 bytes: [1, 4, 'R','O','O','T', 0, 0].
                int requestLength = 1 + 1 + userName.length + 1 + systemName.length + 1 + docTypeName.length;
                requestData = new byte[requestLength];
                offset = putData(userName, requestData, offset);
                offset = putData(systemName, requestData, offset);
                putData(docTypeName, requestData, offset);
                break;
                
            case XRPARequest.REQ_TYPE_PRINT:
                byte[] docName = request.getDocumentName().getBytes();
                byte[] data = request.getData();
                // Only the document name gets a length byte; the data fills the rest of the frame.
                requestLength = 1 + 1 + docName.length + data.length;
                requestData = new byte[requestLength];
                offset = putData(docName, requestData, offset);
                putData(data, requestData, offset, false);
                break;
                
            case XRPARequest.REQ_TYPE_PING:
            case XRPARequest.REQ_TYPE_STATS:
            case XRPARequest.REQ_TYPE_RESTART:
            case XRPARequest.REQ_TYPE_END:
            case XRPARequest.REQ_TYPE_CLOSE:
                // Requests without a payload are just the type byte.
                requestData = new byte[1];
                break;
                
            default:
                throw new IllegalArgumentException("Unknown request type '" + request.getType() + "'");
        }
        
        // The cast keeps only the low 8 bits of the type; every defined type fits in that byte.
        requestData[0] = (byte) request.getType();    
        
        if (debug)
            System.out.println("send >> |" + toDebugString(requestData) + "|"); 
        
        byte[] responseData;
        
        try {
            send(requestData);
            responseData = (byte[]) receive();
        }
        catch (Exception e) {
            if (e instanceof IOException)
                throw (IOException) e;
            String message = e.getMessage();
            if (message == null)
                message = "";
            else
                message = "[" + message + "]";
            throw new IOException("Unexpected Input/Output Error " + message);
        }
        
        if (debug)
            System.out.println("receive << |" + toDebugString(responseData) + "|");
        
        XRPAResponse response = new XRPAResponse();
        // Reply layout: byte 0 is the return code, bytes 1 and 2 are the message length in
        // big-endian order, then the message bytes follow and are decoded with the platform
        // default charset. A reply shorter than 3 + length bytes throws.
        response.setRC(responseData[0]);
        int highValue = responseData[1];
        int lowValue  = responseData[2];
        // Both bytes are masked so a value of 0x80 or above is not sign-extended. For example,
        // high=1 and low=(byte)0x2C gives 300.
        int messageLength = ((highValue & 0xFF) << 8) | (lowValue & 0xFF);
        response.setMessage(new String(responseData, 3, messageLength));
        return response;
    }
    
    public void close() {
        // Does nothing unless open was called, so a second close returns at once.
        if (!opened)
            return;
        XRPARequest request = new XRPARequest();
        request.setType(XRPARequest.REQ_TYPE_CLOSE);
        try {
            // Failures of the CLOSE request and of the channel close are swallowed, so close never
            // throws and always clears the flag.
            sendReceive(request);
        } catch (IOException e) {}
        try {
            super.close();
        } catch (IOException e) {}
        opened = false;
    }
    
    private int putData(byte[] data, byte[] buffer, int offset) throws IOException {
        return putData(data, buffer, offset, true);
    }
    
    /**
     * Copies data into buffer at offset, optionally preceded by a one-byte length, and returns the
     * offset just past the copied bytes so that calls can be chained; the caller must size buffer
     * to fit.
     */
    private int putData(byte[] data, byte[] buffer, int offset, boolean dataLength) throws IOException {
        if (dataLength) {
            // The prefix is a single signed byte, so it is capped at 127 and a 200-byte field
            // throws here instead of being written as -56.
            if (data.length > Byte.MAX_VALUE)
                throw new IOException("Data length exceeds 127bytes");
            buffer[offset++] = (byte) data.length;
        }
        System.arraycopy(data, 0, buffer, offset, data.length);
        return offset + data.length;
    }
    
    /**
     * Renders bytes 0x20 through 0x7a (space through 'z') as characters and any other byte as its
     * signed decimal value between # marks, so 0x01 becomes #1# and 0xFF becomes #-1#. It stops
     * once the text reaches 80 characters, so the last item can take it slightly past 80.
     */
    private String toDebugString(byte[] data) {
        String s = "";
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            if (b >= 0x20 && b <= 0x7a)
                s += (char) b;
            else
                s += "#" + b + "#";
                
            if (s.length() >= 80)
                break;
        }
        return s;
    }
    
    /**
     * Runs one named command against the server and exits with status 1 on a wrong argument count,
     * 2 on an unknown command name, and 0 otherwise, including after an IOException whose stack
     * trace was printed.
     */
    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: <host> <port> <timeout> <cmd>");
            System.exit(1);
        }
        
        String server = args[0];
        int port = Integer.parseInt(args[1]);
        int timeout = Integer.parseInt(args[2]);
        String cmd = args[3];

        int commandType = -1;
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].equals(cmd)) {
                commandType = commandTypes[i];
                break;
            }
        }
        
        if (commandType == -1) {
            System.err.println("Invalid command '" + cmd + "'.\n");
            System.err.println("Valid commands are:");
            for (int i = 0; i < commands.length; i++)
                System.err.println("    " + commands[i]);
            System.exit(2);
        }
            
        XRPAClient client = new XRPAClient(server, port, timeout);
        // Taken before open, so the ping time reported includes connecting and the OPEN handshake.
        long ti = System.currentTimeMillis();
        try {
            client.open();
            switch (commandType) {
                case XRPARequest.REQ_TYPE_PING:
                    String bootDateTime = client.ping(); 
                    long tf = System.currentTimeMillis();
                    System.out.println("ping ok in " + (tf - ti) + " ms. bootDateTime=" + bootDateTime);
                    break;
                    
                case XRPARequest.REQ_TYPE_STATS:
                    TreeMap docTypeStats = client.stats();
                    printDocTypeStats(docTypeStats);
                    break;
                    
                case XRPARequest.REQ_TYPE_RESTART:
                    client.restart();
                    break;
                    
                case XRPARequest.REQ_TYPE_END:
                    client.end();
                    break;
            }    
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every path, so CLOSE is sent whenever the channel was opened.
            client.close();
        }
 
        System.exit(0);
    }
    
    /**
     * Prints one line per document type in name order: the name padded to width 32, then each
     * counter padded to width 5.
     */
    private static void printDocTypeStats(TreeMap docTypeStats) {
        Iterator docTypeStatsIterator = docTypeStats.keySet().iterator();
        while (docTypeStatsIterator.hasNext()) {
            String docTypeName = (String) docTypeStatsIterator.next();
            int[] stats = (int[]) docTypeStats.get(docTypeName);
            System.out.print(Padder.rpad(docTypeName, 32, ' '));
            for (int i = 0; i < stats.length; i++)
                System.out.print(Padder.lpad(stats[i], 5, ' '));
            System.out.println();
        }
    }

}
