/*
 * Stand-in for the support library's GridLayoutManager: it only carries the number of columns
 * to the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager {
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }
}
