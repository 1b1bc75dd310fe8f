package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * An array-backed set in insertion order. Entries are read by index and slot: as a set, each
 * entry is both its own key (slot 0) and value (slot 1). Removal shifts later entries down.
 */
public final class IndexedMap {
    private Object[] entries = new Object[4];
    private int size;

    public int size() {
        return size;
    }

    public int indexOf(Object obj) {
        for (int i = 0; i < size; i++) {
            Object entry = entries[i];
            if (entry == null ? obj == null : entry.equals(obj)) return i;
        }
        return -1;
    }

    /** Adds obj unless an equal entry is there; true if it was added. */
    public boolean add(Object obj) {
        if (indexOf(obj) >= 0) return false;
        if (size == entries.length) entries = Arrays.copyOf(entries, size * 2);
        entries[size++] = obj;
        return true;
    }

    public Object elementAt(int index, int slot) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        if (slot != 0 && slot != 1) throw new IllegalArgumentException("slot " + slot);
        return entries[index];
    }

    public Object removeAt(int index) {
        Object removed = elementAt(index, 1);
        System.arraycopy(entries, index + 1, entries, index, size - index - 1);
        entries[--size] = null;
        return removed;
    }

    /** The slot's entries in array, as Collection.toArray(Object[]) fills it. */
    public Object[] toArray(Object[] array, int slot) {
        if (array.length < size) array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        for (int i = 0; i < size; i++) array[i] = elementAt(i, slot);
        if (array.length > size) array[size] = null;
        return array;
    }

    public void clear() {
        Arrays.fill(entries, 0, size, null);
        size = 0;
    }
}
