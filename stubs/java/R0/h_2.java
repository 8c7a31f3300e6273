// Stand-in: the renamed kotlin string-builder helper; appends both parts and returns the text.
package R0;

public final class h_2 {
    private h_2() {
    }

    public static String i(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
