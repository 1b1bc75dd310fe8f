/*
 * Keeps free Segments on a stack linked through next, shared by all threads through the class
 * lock, so buffers can reuse 8 KiB arrays. take pops one or allocates a fresh one, and recycle
 * clears pos and limit, then pushes.
 */
package unnamed;

/** Keeps up to eight unlinked segments for reuse. */
public final class SegmentPool {
    private static final int MAX_COUNT = 8;
    private static Segment first;
    private static int count;

    private SegmentPool() {
    }

    public static synchronized Segment take() {
        Segment segment = first;
        if (segment == null) return new Segment();
        first = segment.next;
        segment.next = null;
        count--;
        return segment;
    }

    public static synchronized void recycle(Segment segment) {
        if (segment.next != null || segment.prev != null) throw new IllegalArgumentException("segment still linked");
        if (count == MAX_COUNT) return;
        segment.pos = 0;
        segment.limit = 0;
        segment.next = first;
        first = segment;
        count++;
    }
}
