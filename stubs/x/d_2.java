/* androidx's notification action under the name that the shrinker gave it (see x.h). */
package x;

import android.app.PendingIntent;

public final class d_2 {
    final int icon;
    final CharSequence title;
    final PendingIntent intent;

    public d_2(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
