// Stand-in: kotlin.text.StringsKt.replace under the renamed name; hands on to kotlin-stdlib.
package Z0;

import kotlin.text.StringsKt;

public final class p {
    private p() {
    }

    public static String N(String text, String oldValue, String newValue) {
        return StringsKt.replace(text, oldValue, newValue, false);
    }
}
