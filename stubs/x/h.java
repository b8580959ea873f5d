/*
 * androidx's notification builder under the name that the shrinker gave it (androidx is not served
 * here), built on the framework's Notification.Builder: b the actions, e the title, f the text,
 * g the content intent, i the priority and p the notification that takes the icon and flags.
 */
package x;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

public final class h {
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final ArrayList<d_2> b = new ArrayList<>();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int i;
    public final Notification p = new Notification();
    private final Context context;
    private final String channelId;

    public h(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Caps a notification text at MAX_TEXT_LENGTH characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    /** Sets a flag, such as Notification.FLAG_ONGOING_EVENT, on the notification. */
    public void c(int flag) {
        p.flags |= flag;
    }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(p.icon).setContentTitle(e).setContentText(f).setContentIntent(g).setPriority(i);
        for (d_2 action : b) {
            builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
        }
        Notification notification = builder.build();
        notification.flags |= p.flags;
        return notification;
    }
}
