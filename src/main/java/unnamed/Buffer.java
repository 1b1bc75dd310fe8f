package unnamed;

import java.io.EOFException;

/** Bytes kept in a circular list of segments: read at the head, written at the tail. */
public final class Buffer implements Source {
    public Segment head;
    public long size;

    /** The tail segment with room for minimumCapacity bytes; a new tail is linked when it is full. */
    public Segment writableSegment(int minimumCapacity) {
        if (minimumCapacity < 1 || minimumCapacity > Segment.SIZE) throw new IllegalArgumentException("unexpected capacity");
        if (head == null) {
            head = SegmentPool.take();
            head.next = head;
            head.prev = head;
            return head;
        }
        Segment tail = head.prev;
        return tail.limit + minimumCapacity > Segment.SIZE ? tail.push(SegmentPool.take()) : tail;
    }

    public Buffer write(byte[] source, int offset, int byteCount) {
        while (byteCount > 0) {
            Segment tail = writableSegment(1);
            int count = Math.min(byteCount, Segment.SIZE - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, count);
            tail.limit += count;
            size += count;
            offset += count;
            byteCount -= count;
        }
        return this;
    }

    public void skip(long byteCount) throws EOFException {
        while (byteCount > 0) {
            if (head == null) throw new EOFException();
            int count = (int) Math.min(byteCount, head.limit - head.pos);
            dropHead(count);
            byteCount -= count;
        }
    }

    // Consumes count bytes of the head segment, pooling it once it is empty.
    private void dropHead(int count) {
        Segment segment = head;
        segment.pos += count;
        size -= count;
        if (segment.pos == segment.limit) {
            head = segment.pop();
            SegmentPool.recycle(segment);
        }
    }

    @Override
    public long read(Buffer sink, long byteCount) throws EOFException {
        if (byteCount < 0) throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (size == 0) return -1;
        long total = Math.min(byteCount, size);
        for (long left = total; left > 0; ) {
            int count = (int) Math.min(left, head.limit - head.pos);
            sink.write(head.data, head.pos, count);
            dropHead(count);
            left -= count;
        }
        return total;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public void close() {
        // A buffer holds no resource to release.
    }
}
