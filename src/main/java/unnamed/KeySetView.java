/*
 * Exposes the elements that IndexedMap stores at slot 1 as a Collection view, without copying
 * them. Reads, removals and clear write through to the map, while add and addAll always throw.
 * Membership tests use the map's indexOf. Bulk removal walks the map by index and removes in
 * place.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public final class KeySetView implements Collection {
    public final IndexedMap map;

    public KeySetView(IndexedMap indexedMap) {
        this.map = indexedMap;
    }

    @Override // java.util.Collection
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final void clear() {
        this.map.clear();
    }

    @Override // java.util.Collection
    public final boolean contains(Object obj) {
        // indexOf returns a negative value when the object is absent.
        return this.map.indexOf(obj) >= 0;
    }

    @Override // java.util.Collection
    public final boolean containsAll(Collection collection) {
        // Stops at the first element that is not contained; an empty argument yields true.
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.Collection
    public final boolean isEmpty() {
        return this.map.size() == 0;
    }

    @Override // java.util.Collection
    public final Iterator iterator() {
        // Iteration also reads slot 1 of the map.
        return new WeakRefIterator(this.map, 1);
    }

    @Override // java.util.Collection
    public final boolean remove(Object obj) {
        IndexedMap indexedMap = this.map;
        int index = indexedMap.indexOf(obj);
        if (index < 0) {
            return false;
        }
        indexedMap.removeAt(index);
        return true;
    }

    @Override // java.util.Collection
    public final boolean removeAll(Collection collection) {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size();
        boolean changed = false;
        // After removeAt shifts later elements down, i and count both step back so that the
        // element moved into slot i is checked. For example, removing B from [A, B, C] at i = 1
        // puts C at index 1, and C is tested next instead of skipped.
        for (int i = 0; i < count; i++) {
            if (collection.contains(indexedMap.elementAt(i, 1))) {
                indexedMap.removeAt(i);
                i--;
                count--;
                changed = true;
            }
        }
        return changed;
    }

    @Override // java.util.Collection
    public final boolean retainAll(Collection collection) {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size();
        boolean changed = false;
        // Mirrors removeAll with the test inverted, dropping each element the argument does not
        // contain.
        for (int i = 0; i < count; i++) {
            if (!collection.contains(indexedMap.elementAt(i, 1))) {
                indexedMap.removeAt(i);
                i--;
                count--;
                changed = true;
            }
        }
        return changed;
    }

    @Override // java.util.Collection
    public final int size() {
        return this.map.size();
    }

    @Override // java.util.Collection
    public final Object[] toArray() {
        IndexedMap indexedMap = this.map;
        int count = indexedMap.size();
        Object[] objArr = new Object[count];
        for (int i = 0; i < count; i++) {
            // The array is filled in the map's index order, one slot-1 element per entry.
            objArr[i] = indexedMap.elementAt(i, 1);
        }
        return objArr;
    }

    @Override // java.util.Collection
    public final Object[] toArray(Object[] objArr) {
        return this.map.toArray(objArr, 1);
    }
}
