/* The marker type of Kotlin's synthetic constructors, under the name that the shrinker gave it. */
package w4;

public final class e_2 {
    private e_2() {}
}
