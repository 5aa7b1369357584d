/*
 * Stand-in for the shrunk support library's ContextCompat and ActivityCompat permission calls,
 * handing on to the framework.
 */
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a {
    /** 0 (granted) or -1 (denied). */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Asks the user for the permissions. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
