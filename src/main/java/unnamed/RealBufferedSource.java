/*
 * Wraps a Source so reads come through its own Buffer, refilled with up to Segment.SIZE bytes only
 * once that buffer is empty. Every read, skip and exhaustion check goes through request, which
 * also rejects use after close.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

/** Reads the upstream source a segment at a time into its own buffer. */
public final class RealBufferedSource implements BufferedSource {
    public final Source source;
    public final Buffer buffer = new Buffer();
    public boolean closed;

    public RealBufferedSource(Source source) {
        this.source = source;
    }

    @Override
    public Buffer buffer() {
        return buffer;
    }

    // Refills the empty buffer from upstream; false at the upstream's end.
    private boolean request() throws IOException {
        if (closed) throw new IllegalStateException("closed");
        return buffer.size > 0 || source.read(buffer, Segment.SIZE) != -1;
    }

    @Override
    public boolean exhausted() throws IOException {
        return !request();
    }

    @Override
    public void skip(long byteCount) throws IOException {
        while (byteCount > 0) {
            if (!request()) throw new EOFException();
            // Takes what is buffered, up to byteCount: skipping 10 with 4 buffered takes 4, then
            // refills and takes 6.
            long count = Math.min(byteCount, buffer.size);
            buffer.skip(count);
            byteCount -= count;
        }
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        if (byteCount < 0) throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (!request()) return -1;
        // May return fewer than byteCount bytes: at most what one refill left buffered.
        return buffer.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return source.timeout();
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        // Set first, so a repeated close returns early and any later request throws.
        closed = true;
        buffer.skip(buffer.size);
        source.close();
    }
}
