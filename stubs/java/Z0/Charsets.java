// Stand-in: kotlin.text.Charsets under the renamed name.
package Z0;

import java.nio.charset.Charset;

public final class Charsets {
    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;

    private Charsets() {
    }
}
