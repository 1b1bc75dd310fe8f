package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks one slot of an IndexedMap by index; remove() takes out the entry last returned. The
 * listener registry keeps WeakReferences in its map, which this iterator returns as they are.
 */
public final class WeakRefIterator implements Iterator {
    public final IndexedMap map;
    public final int slot;
    public int index;
    public boolean canRemove;

    public WeakRefIterator(IndexedMap map, int slot) {
        this.map = map;
        this.slot = slot;
    }

    @Override
    public boolean hasNext() {
        return index < map.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        canRemove = true;
        return map.elementAt(index++, slot);
    }

    @Override
    public void remove() {
        if (!canRemove) throw new IllegalStateException();
        canRemove = false;
        map.removeAt(--index);
    }
}
