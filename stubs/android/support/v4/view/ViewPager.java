/*
 * Stand-in for the support library's ViewPager: a frame that holds every page the adapter gives
 * and shows one at a time, telling its listeners when the page changes.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    public interface f {
        /** The page is scrolled. */
        void a(int position, float offset, int offsetPixels);

        /** A page is selected. */
        void a(int position);

        /** The scroll state changed. */
        void b(int state);
    }

    private final List<f> listeners = new ArrayList<>();
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes every page of the adapter at once, in its order. */
    public void setAdapter(Adapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        current = 0;
        showCurrent();
    }

    /** Every page is kept alive, so any limit is met. */
    public void setOffscreenPageLimit(int limit) {
    }

    public void setCurrentItem(int item) {
        if (item < 0 || item >= getChildCount() || item == current) {
            return;
        }
        current = item;
        showCurrent();
        for (f listener : new ArrayList<>(listeners)) {
            listener.a(item);
        }
    }

    public void a(f listener) {
        listeners.add(listener);
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == current ? View.VISIBLE : View.GONE);
        }
    }
}
