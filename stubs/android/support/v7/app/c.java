/*
 * Stand-in for the shrunk support library's AppCompatActivity. It hands the work on to the
 * framework's Activity: its action bar and its fragment manager.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.ActionBar;
import android.app.FragmentManager;

public class c extends Activity {
    /** The action bar, or null when the theme has none. */
    public a f() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }

    /** The fragment manager that hosts the pages. */
    public FragmentManager e() {
        return getFragmentManager();
    }
}
