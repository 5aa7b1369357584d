/*
 * Stand-in for the shrunk support library's AlertDialog and its builder, handing on to the
 * framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Icon. */
        public a b(int iconId) {
            builder.setIcon(iconId);
            return this;
        }

        /** Title. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public a a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** A list of items to choose from. */
        public a a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        /** Content view. */
        public a b(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Negative button. */
        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }

        /** Creates and shows the dialog. */
        public AlertDialog c() {
            return builder.show();
        }
    }
}
