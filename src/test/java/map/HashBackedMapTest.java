/*
 * Checks that two new HashBackedMap instances are equal, that a map never equals its printed
 * string, and that it prints "[]".
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HashBackedMapTest {

    @Test
    public void emptyMapsAreEqualAndPrintEmpty() {
        HashBackedMap map = new HashBackedMap();
        assertEquals(new HashBackedMap(), map);
        assertNotEquals(map, "[]");
        assertEquals("[]", map.toString());
    }
}
