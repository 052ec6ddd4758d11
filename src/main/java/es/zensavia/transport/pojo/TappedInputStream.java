/*
 * Copies every byte read through this stream to a ByteSink as it is read. The single-byte and
 * whole-array reads both route through the ranged read, so the sink sees each byte once.
 */
package es.zensavia.transport.pojo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FilterInputStream that passes every chunk of bytes read
 * to a sink.
 */
public class TappedInputStream extends FilterInputStream {

    ByteSink         sink;
    private byte[] single = new byte[1];

    public TappedInputStream(InputStream in, ByteSink sink) {
        super(in);
        this.sink     = sink;
    }

    @Override
    public synchronized int read() throws IOException {
        // Reads through the ranged read so the byte also reaches the sink; & 255 maps it to 0–255.
        return read(single, 0, 1) == -1 ? -1 : single[0] & 255;
    }

    @Override
    public boolean markSupported() {
        // Without mark support, callers cannot rewind, which would pass re-read bytes to the sink
        // twice.
        return false;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        // Only positive counts reach the sink; end of stream (-1) and zero-length reads skip it.
        int numRead = super.read(b, offset, length);
        if (numRead > 0) {
            sink.write(b, offset, numRead);
        }
        return numRead;
    }
}
