/*
 * Each test starts a new server process on a free port with an empty spool folder, drives one
 * XRPAClient and checks its replies, the spooled files or the thrown IOExceptions; teardown kills
 * the process, so no state carries over between tests.
 */
package cl.solnoria.xrpa;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of XRPAClient against the print service stand-in in stubs/, started as a process
 * for each test.
 */
public class XRPAClientTest {
    
    /**
     * A fresh folder for each test keeps spooled file names from clashing across tests.
     */
    @Rule
    public TemporaryFolder spool = new TemporaryFolder();
    
    private Process server;
    private String startTime;
    private int port;
    private XRPAClient client;
    
    @Before
    public void startServer() throws IOException {
        // Port 0 makes the OS pick a free port, which is released at once so the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The JDK single-file launcher runs the server source; its stdout is piped so that setup
        // can read the ready line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/XRPAServer.java",
                                    String.valueOf(port), spool.getRoot().getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server is listening; the text after "started " is what ping
        // must return.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        startTime = line.substring(line.indexOf("started ") + 8);
        client = new XRPAClient("localhost", port, 5000);
    }
    
    @After
    public void stopServer() {
        client.close();
        server.destroy();
    }
    
    @Test
    public void pingAnswersTheStartTime() throws IOException {
        client.open();
        assertEquals(startTime, client.ping());
    }
    
    @Test
    public void printSpoolsEachDocumentAndRefusesADuplicate() throws IOException {
        client.open("USER", "SYSTEM", "INVOICE");
        byte[] first = "first document".getBytes();
        // 70000 bytes with i cast to byte, so the values wrap every 256.
        byte[] second = new byte[70000];
        for (int i = 0; i < second.length; i++)
            second[i] = (byte) i;
        
        XRPAResponse response = client.print("doc1", "pdf", first);
        assertEquals(0, response.getRC());
        assertEquals("doc1.pdf", response.getMessage());
        assertEquals(0, client.print("doc2", "txt", second).getRC());
        assertArrayEquals(first, Files.readAllBytes(new File(spool.getRoot(), "doc1.pdf").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(spool.getRoot(), "doc2.txt").toPath()));
        
        // The server writes with CREATE_NEW, so reusing doc1 fails whatever the content.
        assertEquals(XRPAResponseRC.DUPLICATED_DOCUMENT, client.print("doc1", "pdf", second).getRC());
    }
    
    @Test
    public void statsCountsADuplicatedDocument() throws IOException {
        printDuplicate();
        // Index 3 counts return code 5, a duplicate, since counter i holds code i + 2.
        int[] stats = (int[]) client.stats().get("INVOICE");
        assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, stats);
    }
    
    @Test
    public void restartClearsTheCounters() throws IOException {
        printDuplicate();
        client.restart();
        TreeMap stats = client.stats();
        assertTrue(!stats.containsKey("INVOICE") || ((int[]) stats.get("INVOICE"))[3] == 0);
    }
    
    @Test
    public void endStopsTheService() throws IOException {
        client.open();
        // The server exits right after replying to end, so a new open must throw.
        client.end();
        XRPAClient other = new XRPAClient("localhost", port, 5000);
        try {
            other.open();
            fail("the service still answers after end");
        } catch (IOException e) {
        } finally {
            other.close();
        }
    }
    
    @Test
    public void rejectedOpenAndOverlongDocumentNameThrow() throws IOException {
        try {
            // The server answers an empty user name with rc 1.
            client.open("", "SYSTEM", "INVOICE");
            fail("open with an empty user name succeeded");
        } catch (IOException e) {
            assertEquals("open failed. rc=1", e.getMessage());
        }
        client.close();
        
        client.open("USER", "SYSTEM", "INVOICE");
        try {
            // The name sent is the document name, a dot and the type: 124 + 4 = 128 bytes, over
            // the 127 limit.
            client.print("d".repeat(124), "pdf", new byte[1]);
            fail("a document name over 127 bytes was sent");
        } catch (IOException e) {
            assertEquals("Data length exceeds 127bytes", e.getMessage());
        }
    }
    
    /**
     * Leaves one duplicate counted for INVOICE.
     */
    private void printDuplicate() throws IOException {
        client.open("USER", "SYSTEM", "INVOICE");
        assertEquals(0, client.print("doc1", "pdf", new byte[] { 1 }).getRC());
        assertEquals(XRPAResponseRC.DUPLICATED_DOCUMENT, client.print("doc1", "pdf", new byte[] { 1 }).getRC());
    }
}
