/*
 * Closes several Closeables as one session: the first close() call sets closed and closes each
 * part in array order, and any later call returns at once without touching the parts.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** A transport session over its streams; closing it once closes them all. */
public final class XhttpSession implements Closeable {
    public final AtomicBoolean closed = new AtomicBoolean();
    private final Closeable[] parts;

    public XhttpSession(Closeable... parts) {
        this.parts = parts;
    }

    @Override
    public void close() throws IOException {
        if (!closed.compareAndSet(false, true)) return;
        IOException failure = null;
        for (Closeable part : parts) {
            try {
                part.close();
            } catch (IOException e) {
                // An IOException from one part does not stop the loop; each new failure replaces
                // the previous one, so only the last is rethrown.
                failure = e;
            }
        }
        if (failure != null) throw failure;
    }
}
