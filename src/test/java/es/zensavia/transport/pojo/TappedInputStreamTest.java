/*
 * Checks that every byte read through TappedInputStream, whether by single-byte, whole-buffer or
 * offset reads, is also handed to its sink in the same order.
 */
package es.zensavia.transport.pojo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class TappedInputStreamTest {
    @Test
    void everyChunkReadReachesTheSink() throws IOException {
        byte[] data = "0123456789abcdef".getBytes("US-ASCII");
        ByteArrayOutputStream tapped = new ByteArrayOutputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // A ByteArrayOutputStream's write(byte[], int, int) serves as the ByteSink.
        try (TappedInputStream in = new TappedInputStream(new ByteArrayInputStream(data), tapped::write)) {
            read.write(in.read());
            byte[] buf = new byte[5];
            int n = in.read(buf);
            read.write(buf, 0, n);
            n = in.read(buf, 2, 3);
            read.write(buf, 2, n);
            while ((n = in.read(buf)) != -1) {
                read.write(buf, 0, n);
            }
            assertEquals(-1, in.read());
        }
        assertArrayEquals(data, read.toByteArray());
        // The sink must see exactly the bytes read, once each, and nothing extra for the reads at
        // end of stream.
        assertArrayEquals(data, tapped.toByteArray());
    }
}
