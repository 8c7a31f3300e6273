// Stand-in: kotlin.text.Regex under the renamed name; c is its compiled pattern.
package Z0;

import java.util.regex.Pattern;

public final class Regex {
    public final Pattern c;

    public Regex(String pattern) {
        this.c = new kotlin.text.Regex(pattern).toPattern();
    }
}
