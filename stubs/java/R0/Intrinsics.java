// Stand-in: kotlin.jvm.internal.Intrinsics under the renamed name the Java files import; hands on to kotlin-stdlib.
package R0;

public final class Intrinsics {
    private Intrinsics() {
    }

    /** Throws when value is null. */
    public static void b(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }

    /** Throws when the value of expression is null. */
    public static void d(String expression, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Throws when the parameter called name is null. */
    public static void e(String name, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }
}
