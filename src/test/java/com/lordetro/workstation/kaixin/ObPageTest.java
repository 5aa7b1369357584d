/*
 * Drives the OB page the same way as the Checklist tests. Each row is six cells fed through
 * addItem, and the rows are saved to kxStation/ob under the last row's time, re-imported, filtered
 * by up to six checked conditions and drawn as a report. saved() starts the activity itself.
 * HEADER is the six title cells, and R3 is the third row, the only one the full query keeps.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 14 to 17: the OB page. */
public class ObPageTest extends AppTestBase {
    static final String HEADER = "Time|Number|Animal|Formula|GA|EDA|";
    static final String R3 = "2024-03-09 12:00|C1|Cow|CRL|20W01D|2024-08-15|";

    String grid() {
        return cells(R.id.recyclerOBlist);
    }

    /** Three rows added as the scanner thread does, saved. */
    File saved() {
        start();
        // The middle row uses the placeholders for no gestation age and no due date.
        for (String row : new String[] {"2024-03-05 10:00|C1|Cow|BPD|12W03D|2024-09-30",
                "2024-03-06 11:00|C2|Horse|EOD|--W--D|----/--/--", R3}) {
            // Each cell is one addItem call, and one idle after all eighteen lets the grid catch
            // up.
            for (String cell : row.split("\\|")) {
                activity.obPage.addItem(cell);
            }
        }
        idle();
        click(R.id.btnOBSave);
        return new File(station, "ob/2024-03-09 12:00.db");
    }

    @Test
    public void saveWritesTheRowsToAFileNamedAfterTheLastRow() {
        File file = saved();
        assertEquals(activity.getString(R.string.str_savesuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.btnOBSave).isEnabled());
        assertTrue(view(R.id.btnOBInquire).isEnabled());
        // Placeholders are saved as they are, as the second row shows.
        assertEquals("C1|12W03D|C2|--W--D|C1|20W01D|", rows(file, "select obNumber, obGA from ob"));
    }

    @Test
    public void importLoadsTheChosenFileAndGetDataClearsToTheHeader() {
        File file = saved();
        String rows = grid();
        click(R.id.btnOBGetData);
        assertEquals(HEADER, grid());

        importOnly(R.id.btnOBImport, file);
        assertEquals(rows, grid());
        assertFalse(view(R.id.btnOBSave).isEnabled());
        assertTrue(view(R.id.btnOBInquire).isEnabled());
    }

    PopupWindow inquire() {
        click(R.id.btnOBInquire);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void inquireJoinsItsSixFilters() {
        saved();
        PopupWindow popup = inquire();
        View form = popup.getContentView();
        check(form, R.id.checkBoxTmOB);
        // The range 5 to 9 March covers all three rows, and number C1 then leaves the first and
        // third.
        pickDate(form, R.id.btnDataBeginOB, 2024, 2, 5);
        pickDate(form, R.id.btnDataEndOB, 2024, 2, 9);
        check(form, R.id.checkBoxNumOB);
        ((EditText) form.findViewById(R.id.editTextNumOB)).setText("C1");
        check(form, R.id.checkBoxAnimal);
        ((Spinner) form.findViewById(R.id.spinnerAnimal)).setSelection(0);
        check(form, R.id.checkBoxFormula);
        ((Spinner) form.findViewById(R.id.spinnerFormula)).setSelection(1);
        // The gestation text 20W and the August due-date range rule out the first row, which has
        // 12W03D and is due 2024-09-30.
        check(form, R.id.checkBoxGY);
        ((EditText) form.findViewById(R.id.editTextGY)).setText("20W");
        check(form, R.id.checkEDA);
        pickDate(form, R.id.btnEDABeg, 2024, 7, 1);
        pickDate(form, R.id.btnEDAEnd, 2024, 7, 31);
        // Month 7 is August, so the end field reads 2024-08-31.
        assertEquals("2024-08-31", ((EditText) form.findViewById(R.id.editEDAEnd)).getText().toString());
        form.findViewById(R.id.btnObOK).performClick();
        idle();
        // Only R3 passes all six filters, the animal and formula spinner choices included.
        assertEquals(HEADER + R3, grid());
        assertFalse(popup.isShowing());

        // an empty gestation text finds only empty ones
        form = inquire().getContentView();
        check(form, R.id.checkBoxGY);
        form.findViewById(R.id.btnObOK).performClick();
        idle();
        // No row has an empty GA, so only the header is left.
        assertEquals(HEADER, grid());

        popup = inquire();
        popup.getContentView().findViewById(R.id.btnObCancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void reportDrawsTheGridAndOpensIt() {
        saved();
        click(R.id.btnOBReport);
        File report = new File(station, "report/ob_2024-03-09 12:00.png");
        Bitmap png = BitmapFactory.decodeFile(report.getPath());
        assertEquals(840, png.getWidth());
        // Same size as the checklist report: the header plus three rows at 42 each, plus 102, is
        // 270.
        assertEquals(4 * 42 + 102, png.getHeight());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(report), viewer.getData());
        assertEquals("image/*", viewer.getType());
    }
}
