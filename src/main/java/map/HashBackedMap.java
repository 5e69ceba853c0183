/*
 * WeakIterableMap subclass that creates its own HashMap of entries.
 */
package map;

import java.util.HashMap;

public class HashBackedMap extends WeakIterableMap {
    private HashMap entries;

    public HashBackedMap() {
        this.entries = new HashMap();
    }

}
