/*
 * Source that decompresses bytes from a buffered upstream with an Inflater, writing straight into
 * the sink's tail segment. Each pass feeds the inflater the upstream head segment when it needs
 * input, inflates into the free tail space, then skips exactly the upstream bytes the inflater
 * consumed, tracked in pendingBytes. Reads loop until bytes come out, the stream finishes or needs
 * a dictionary (returning -1), or upstream runs dry first, which throws EOFException. close ends
 * the inflater once and closes upstream.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterSource implements Source {

    public final BufferedSource source;
    public final Inflater inflater;
    public boolean closed;

    /**
     * Bytes handed to the inflater by the last setInput that have not yet been skipped on the
     * upstream source.
     */
    public int pendingBytes;

    public InflaterSource(RealBufferedSource source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    @Override
    public final Timeout timeout() {
        return source.timeout();
    }

    @Override
    public final void close() throws IOException {
        if (closed) return;
        inflater.end();
        closed = true;
        source.close();
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            Checks.checkNotNullParameter(sink, "sink");

            if (byteCount < 0) {
                throw new IllegalArgumentException("byteCount < 0: " + byteCount);
            }
            do {
                if (closed) {
                    throw new IllegalStateException("closed");
                }
                long result;
                try {
                    BufferedSource source = this.source;
                    Inflater inflater = this.inflater;
                    if (byteCount == 0L) {
                        result = 0L;
                    } else {
                        Segment tail = sink.writableSegment(1);
                        // Capped by the free room in the 8192-byte tail segment: with tail.limit
                        // 8000, a request for 100 gives 100, a request for 1000 gives 192.
                        int maxToCopy = (int) Math.min(byteCount, 8192 - tail.limit);

                        // Input is fed only when the inflater asks for more, so the same upstream
                        // bytes are never handed over twice.
                        if (inflater.needsInput() && !source.exhausted()) {
                            Segment head = source.buffer().head;
                            Checks.checkNotNull(head);
                            int bytes = head.limit - head.pos;
                            this.pendingBytes = bytes;

                            inflater.setInput(head.data, head.pos, bytes);
                        }

                        int toRead = inflater.inflate(tail.data, tail.limit, maxToCopy);

                        // Skip the input bytes the inflater has consumed.
                        int pending = pendingBytes;
                        if (pending != 0) {
                            // Example: 500 bytes fed and 120 left unread by the inflater, so 380
                            // are skipped upstream and pendingBytes drops to 120.
                            int consumed = pending - inflater.getRemaining();
                            pendingBytes -= consumed;
                            source.skip(consumed);
                        }

                        if (toRead > 0) {
                            tail.limit += toRead;
                            sink.size += toRead;
                            result = toRead;
                        } else {
                            // A tail segment left empty is popped from the sink and returned to
                            // the pool, so the sink keeps no empty segment.
                            if (tail.pos == tail.limit) {
                                sink.head = tail.pop();
                                SegmentPool.recycle(tail);
                            }

                            result = 0L;
                        }
                    }
                } catch (DataFormatException e) {
                    throw new IOException(e);
                }

                if (result > 0) return result;

                Inflater inflater = this.inflater;
                if (inflater.finished()) return -1;
                else if (inflater.needsDictionary()) return -1;
                else if (source.exhausted()) {
                    throw new EOFException("source exhausted prematurely");
                }
            } while (true);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions that the interface method does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
