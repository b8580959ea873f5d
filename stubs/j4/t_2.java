/* Kotlin's collection helpers under the name that the shrinker gave them; hands on to kotlin-stdlib. */
package j4;

import kotlin.collections.MapsKt;

public final class t_2 {
    private t_2() {}

    /** The initial capacity of a hash map that is to hold expectedSize entries. */
    public static int m(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
