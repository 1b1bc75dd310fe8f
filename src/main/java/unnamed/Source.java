package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** A source of bytes, read a buffer at a time. */
public interface Source extends Closeable {
    /** Moves up to byteCount bytes into sink and returns how many; -1 at the end of the stream. */
    long read(Buffer sink, long byteCount) throws IOException;

    Timeout timeout();

    @Override
    void close() throws IOException;
}
