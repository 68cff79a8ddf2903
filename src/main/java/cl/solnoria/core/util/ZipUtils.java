/*
 * Compresses a whole byte array into one in-memory gzip stream.
 */
package cl.solnoria.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compression helpers.
 */
public class ZipUtils {
    
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(buffer);
        gzip.write(data);
        // Closing writes the gzip trailer, so the buffer must be read only after this.
        gzip.close();
        return buffer.toByteArray();
    }
}
