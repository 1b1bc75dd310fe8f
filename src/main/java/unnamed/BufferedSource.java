package unnamed;

import java.io.IOException;

/** A source that keeps what it has read ahead in a buffer. */
public interface BufferedSource extends Source {
    Buffer buffer();

    /** True when the buffer is empty and the upstream has nothing more. */
    boolean exhausted() throws IOException;

    /** Drops byteCount bytes; throws EOFException when fewer are left. */
    void skip(long byteCount) throws IOException;
}
