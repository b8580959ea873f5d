/*
 * A stand-in for a call made before the notification channel is made, under the name that the
 * code gives it; nothing is passed to it or used from it, so it does nothing.
 */
package androidx.work;

public final class a_2 {
    private a_2() {}

    public static void B() {
    }
}
