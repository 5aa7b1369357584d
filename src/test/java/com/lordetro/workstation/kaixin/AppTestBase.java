package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does, with the scanner setting pointed at this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The port the ScannerStandIn listens on. The activity reaches it after start() because the
     * host preference names this machine.
     */
    static final int SCANNER_PORT = 15001;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The kxStation folder on external storage, which holds the image, checklist, ob and report
     * subfolders the pages use.
     */
    File station;

    @Before
    public void pointAtThisMachine() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit() writes synchronously, so the host is stored before start() builds the activity
        // that reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("host", "127.0.0.1").commit();
        station = new File(Environment.getExternalStorageDirectory(), "kxStation");
    }

    MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views and pages
        // exist on return. Calling start() again replaces both fields.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and idles the looper each time, so background work that posts to the
        // main thread can finish. About 500 rounds fit in ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // One last check after time runs out, so a condition met during the final sleep still
        // passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The page the pager shows. */
    int shownPage() {
        return ((ViewPager) view(R.id.viewpagerMain)).getCurrentItem();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The rows of a query on a saved file, each cell trimmed and followed by '|'. */
    static String rows(File file, String sql) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Rows run together with no separator between them: rows (A1, x) and (B2, y) give
                // "A1|x|B2|y|". Every cell must be non-null text.
                rows.append(cursor.getString(i).trim()).append('|');
            }
        }
        cursor.close();
        database.close();
        return rows.toString();
    }

    /** Opens the file chooser with the import button and picks its only file, which must be this one. */
    void importOnly(int importButton, File file) {
        click(importButton);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.str_database),
                ((TextView) chooser.findViewById(R.id.alertTitle)).getText().toString());
        ListAdapter items = chooser.getListView().getAdapter();
        assertEquals(1, items.getCount());
        assertEquals(file.getPath(), items.getItem(0).toString());
        // Clicking position 0 picks the file, and the idle lets the import finish before the
        // caller checks the grid.
        chooser.getListView().performItemClick(null, 0, 0);
        idle();
    }

    /** The text of every cell of a text grid, each followed by '|'. */
    String cells(int recyclerId) {
        RecyclerView grid = view(recyclerId);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Builds and binds a fresh holder for every item instead of reading laid-out children,
            // so items off screen are read too. Each item layout must hold an item_main TextView.
            RecyclerView.ViewHolder cell = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(cell, i);
            text.append(((TextView) cell.itemView.findViewById(R.id.item_main)).getText()).append('|');
        }
        return text.toString();
    }

    static void check(View form, int box) {
        ((CheckBox) form.findViewById(box)).setChecked(true);
    }

    /** Picks a date with a query form's date button. */
    static void pickDate(View form, int button, int year, int month, int day) {
        // The month is zero-based as in DatePicker, so (2024, 2, 5) picks 5 March.
        form.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
