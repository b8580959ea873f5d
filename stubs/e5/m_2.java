/* Kotlin's string helpers under the names that the shrinker gave them; hands on to kotlin-stdlib. */
package e5;

import kotlin.text.StringsKt;

public final class m_2 {
    private m_2() {}

    /** Whether the text is empty or only whitespace. */
    public static boolean A(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** Whether text starts with prefix. */
    public static boolean x(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }

    /** The part after the last delimiter, or missing when there is none. */
    public static String G(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }
}
