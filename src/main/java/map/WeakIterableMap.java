/*
 * Base class for an iterable map that registers every iterator it hands out as a key in a
 * WeakHashMap, so each iterator is held only weakly. equals and toString both walk the entries
 * through iterator(), and size returns the stored counter.
 */
package map;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class WeakIterableMap implements Iterable {
    private WeakHashMap weakEntries;
    private int size;

    abstract static class MapEntry implements Map.Entry {

    }

    public WeakIterableMap() {
        this.weakEntries = new WeakHashMap();
        this.size = 0;
    }

    public Map.Entry eldest() {
        return null;
    }

    /**
     * Equal when o is this same object, or another WeakIterableMap of the same size whose entries
     * match pairwise in iteration order. The result is true only if both iterators run out
     * together.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof WeakIterableMap) {
            WeakIterableMap m = (WeakIterableMap) o;
            if (this.size() == m.size()) {
                Iterator i = this.iterator();
                Iterator j = m.iterator();
                while (i.hasNext() && j.hasNext()) {
                    Map.Entry n1 = (Map.Entry) i.next();
                    Object n2 = j.next();
                    if ((n1 == null && n2 != null) || (n1 != null && !n1.equals(n2))) {
                        return false;
                    }
                }
                return !i.hasNext() && !j.hasNext();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public Iterator iterator() {
        WeakIterableMap.ForwardIterator it = new WeakIterableMap.ForwardIterator(null, null);
        // The iterator is stored as a weak key, so this registration does not keep it alive once
        // callers drop it.
        this.weakEntries.put(it, false);
        return it;
    }

    public int size() {
        return this.size;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        // Joins each entry's toString with ", " inside brackets; for example, two entries a and b
        // give [a, b].
        for (Iterator i = this.iterator(); i.hasNext(); ) {
            Map.Entry e1 = (Map.Entry) i.next();
            b.append(e1.toString());
            if (i.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }


    static class ForwardIterator extends BaseIterator {
        ForwardIterator(MapEntry start, MapEntry end) {
            super(start, end);
        }
    }


    private static abstract class BaseIterator implements Iterator {
        BaseIterator(MapEntry start, MapEntry end) {
        }

        private MapEntry currentEntry() {
            return null;
        }

        public Map.Entry next() {
            return currentEntry();
        }

        public boolean hasNext() {
            return false;
        }
    }

}
