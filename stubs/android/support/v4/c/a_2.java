/*
 * Stand-in for the shrunk support library's ContextCompat drawable call, handing on to the
 * framework.
 */
package android.support.v4.c;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
