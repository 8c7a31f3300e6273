// Stand-in: kotlin.collections.MapsKt.toMap under the renamed name; hands on to kotlin-stdlib.
package E0;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class v_2 {
    private v_2() {
    }

    public static <K, V> Map<K, V> Q(Map<? extends K, ? extends V> map) {
        return MapsKt.toMap(map);
    }
}
