// Stand-in: a map made with a starting capacity, under its renamed package.
package collection;

import java.util.HashMap;

public class CapacityMap extends HashMap<Object, Object> {
    public CapacityMap(int capacity) {
        super(capacity);
    }
}
