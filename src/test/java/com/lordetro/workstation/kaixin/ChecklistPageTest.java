/*
 * Drives the Checklist page. Rows are fed cell by cell through addEntry, then saved to a database
 * under kxStation/checklist, re-imported, filtered through the inquiry popup, edited in place and
 * drawn as a PNG report. saved() starts the activity itself, so tests that use it do not call
 * start() first. HEADER is the grid's four title cells, which stay when the data is cleared or
 * filtered.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 9 to 13: the Checklist page. */
public class ChecklistPageTest extends AppTestBase {
    static final String HEADER = "Number|Result|Time|Note|";

    /** Adds a row as the scanner thread does: number, result, time, note. */
    void row(String... cells) {
        for (String cell : cells) {
            activity.checklistPage.addEntry(cell);
        }
        idle();
    }

    String grid() {
        return cells(R.id.recyclerChecklist);
    }

    /** Three rows, saved. */
    File saved() {
        start();
        row("A1", "Pregnant", "2024-03-05 10:00", activity.padding);
        row("A2", "Abnormal", "2024-03-06 11:00", "limp");
        row("A1", "Abnormal", "2024-03-09 12:00", activity.padding);
        click(R.id.btnCkSave);
        // The file is named after the last row's time, here 2024-03-09 12:00.
        return new File(station, "checklist/2024-03-09 12:00.db");
    }

    @Test
    public void saveWritesTheRowsToAFileNamedAfterTheLastRow() {
        File file = saved();
        assertEquals(activity.getString(R.string.str_savesuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btnCkSave).isEnabled());
        assertTrue(view(R.id.btnCkInquire).isEnabled());
        // rows() trims each cell, so the padding notes of the untouched rows read back empty.
        assertEquals("A1|Pregnant|2024-03-05 10:00||A2|Abnormal|2024-03-06 11:00|limp|A1|Abnormal|2024-03-09 12:00||",
                rows(file, "select ckNumber, ckResult, ckDate, ckNote from checklist"));
    }

    @Test
    public void importLoadsTheChosenFileAndGetDataClearsToTheHeader() {
        File file = saved();
        // Kept to compare with the grid after the same file is imported again.
        String rows = grid();
        click(R.id.btnCkGetData);
        assertEquals(HEADER, grid());
        assertFalse(view(R.id.btnCkInquire).isEnabled());

        importOnly(R.id.btnCkImport, file);
        assertEquals(rows, grid());
        assertFalse(view(R.id.btnCkSave).isEnabled());
        assertTrue(view(R.id.btnCkInquire).isEnabled());
    }

    PopupWindow inquire() {
        click(R.id.btnCkInquire);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void inquireShowsTheRowsThatMatchTheCheckedFilters() {
        saved();
        PopupWindow popup = inquire();
        View form = popup.getContentView();
        check(form, R.id.checkBoxCKResult);
        ((Spinner) form.findViewById(R.id.spinnerResult)).setSelection(3);
        check(form, R.id.checkBoxTm);
        pickDate(form, R.id.btnDataBegin, 2024, 2, 5);
        pickDate(form, R.id.btnDataEnd, 2024, 2, 6);
        // pickDate's month 2 appears as March in the form's begin field.
        assertEquals("2024-03-05", ((EditText) form.findViewById(R.id.editTmBegin)).getText().toString());
        // The spinner choice and the 5 to 6 March range together leave only A2; the Abnormal row
        // of the 9th falls outside the dates.
        form.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(HEADER + "A2|Abnormal|2024-03-06 11:00|limp|", grid());
        // OK both runs the query and closes the popup.
        assertFalse(popup.isShowing());

        // an empty note finds the untouched notes, together with the number
        form = inquire().getContentView();
        check(form, R.id.checkBoxNum);
        ((EditText) form.findViewById(R.id.editText)).setText("A1");
        check(form, R.id.checkBoxNote);
        form.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(HEADER + "A1|Pregnant|2024-03-05 10:00|" + activity.padding + "|A1|Abnormal|2024-03-09 12:00|"
                + activity.padding + "|", grid());

        popup = inquire();
        popup.getContentView().findViewById(R.id.btnCancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void aNoteCellOfUnsavedDataOpensTheEditor() {
        start();
        click(R.id.btnCheckList);
        row("A1", "Pregnant", "2024-03-05 10:00", activity.padding);
        RecyclerView cells = view(R.id.recyclerChecklist);
        // Children 0 to 3 are the header and 4 to 7 the row. Child 5 is the result cell, which
        // opens nothing, and child 7 is the note cell.
        cells.getChildAt(5).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        cells.getChildAt(7).performClick();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) ((ViewGroup) editor.findViewById(R.id.custom)).getChildAt(0);
        // The editor starts empty even though the cell shows the padding.
        assertEquals("", text.getText().toString());
        text.setText("calm after the check");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the first 16 characters are kept: "calm after the check" becomes "calm after the
        // c".
        assertEquals(HEADER + "A1|Pregnant|2024-03-05 10:00|calm after the c|", grid());
    }

    @Test
    public void reportDrawsTheGridAndOpensIt() {
        saved();
        click(R.id.btnCkReport);
        File report = new File(station, "report/checklist_2024-03-09 12:00.png");
        Bitmap png = BitmapFactory.decodeFile(report.getPath());
        assertEquals(840, png.getWidth());
        // The height is 42 per line for the header and three rows, plus 102: 4 * 42 + 102 = 270.
        // The name is checklist_ followed by the save file's time.
        assertEquals(4 * 42 + 102, png.getHeight());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(report), viewer.getData());
        assertEquals("image/*", viewer.getType());
    }
}
