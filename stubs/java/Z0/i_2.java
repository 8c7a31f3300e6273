// Stand-in: kotlin.text.StringsKt (trim, indexOf, split) under the renamed name; hands on to kotlin-stdlib.
package Z0;

import java.util.List;

import kotlin.text.StringsKt;

public final class i_2 {
    private i_2() {
    }

    public static CharSequence i0(String text) {
        return StringsKt.trim(text);
    }

    /** indexOf with the default arguments that mask marks; only startIndex is given. */
    public static int W(CharSequence text, String part, int startIndex, int mask) {
        return StringsKt.indexOf(text, part, startIndex, false);
    }

    public static List<String> f0(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }
}
