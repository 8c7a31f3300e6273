// Stand-in: kotlin's radix check under the renamed name; hands on to kotlin-stdlib.
package v1;

import kotlin.text.CharsKt;

public final class g_2 {
    private g_2() {
    }

    public static int j(int radix) {
        return CharsKt.checkRadix(radix);
    }
}
