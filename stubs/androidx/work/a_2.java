/*
 * A call that the shrinker left before the notification channel is made; nothing is passed to it
 * or used from it, so it does nothing.
 */
package androidx.work;

public final class a_2 {
    private a_2() {}

    public static void B() {
    }
}
