/*
 * Stand-in for the shrunk support library's Fragment, built on the framework's Fragment.
 * Subclasses give their view in a(LayoutInflater, ViewGroup, Bundle) and are told in e(Bundle)
 * once the activity is created.
 */
package android.support.v4.b;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class l extends Fragment {
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void e(Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        e(savedInstanceState);
    }

    /** The activity. */
    public final Activity c() {
        return getActivity();
    }

    /** The resources. */
    public final Resources d() {
        return getResources();
    }

    /** The context. */
    public final Context b() {
        return getContext();
    }

    /** Starts an activity. */
    public final void a(Intent intent) {
        startActivity(intent);
    }
}
