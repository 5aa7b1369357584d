/*
 * Stand-in for the shrunk support library's RecyclerView: a scrolling grid built on the
 * framework's GridView, whose cells the adapter makes and binds.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

public class RecyclerView extends GridView {
    /** The adapter. */
    public abstract static class a {
        private BaseAdapter bridge;

        /** The item count. */
        public abstract int a();

        /** A new holder. */
        public abstract w a(ViewGroup parent, int viewType);

        /** Binds a holder to a position. */
        public abstract void a(w holder, int position);

        /** The data changed. */
        public final void c() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    /** The holder of one cell. */
    public static class w {
        private final View view;
        private int position = -1;

        public w(View itemView) {
            view = itemView;
        }

        /** The position the holder is bound to. */
        public final int d() {
            return position;
        }

        public final int e() {
            return position;
        }
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(GridLayoutManager layout) {
        setNumColumns(layout.spanCount);
    }

    public void setAdapter(final a adapter) {
        adapter.bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.a();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                w holder = convertView == null ? adapter.a(parent, 0) : (w) convertView.getTag();
                holder.view.setTag(holder);
                holder.position = position;
                adapter.a(holder, position);
                return holder.view;
            }
        };
        setAdapter(adapter.bridge);
    }

    /** Scrolls to a position. */
    public void a(int position) {
        setSelection(position);
    }
}
