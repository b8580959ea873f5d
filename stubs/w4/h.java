/* Kotlin's intrinsics under the name that the shrinker gave them; hands on to kotlin-stdlib. */
package w4;

import kotlin.jvm.internal.Intrinsics;

public final class h {
    private h() {}

    /** Null-safe equals. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** Throws the error for a lateinit property read before it was set. */
    public static void c(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
