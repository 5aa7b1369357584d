/*
 * Checks the activity shell. Start-up makes the four kxStation folders, lays out the three pages
 * with Image shown, asks for storage permission and listens for USB attach. The tab buttons and
 * the pager stay in step whichever one moves, and both Quit and the home arrow finish the
 * activity.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startMakesFoldersAndShowsThreePagesWithImageSelected() {
        start();
        for (String dir : new String[] {"image", "checklist", "ob", "report"}) {
            assertTrue(dir, new File(station, dir).isDirectory());
        }
        ViewPager pager = view(R.id.viewpagerMain);
        // All three pages are laid out, so each page's grid can be found from the activity.
        assertEquals(3, pager.getChildCount());
        assertNotNull(view(R.id.recyclerImg));
        assertNotNull(view(R.id.recyclerChecklist));
        assertNotNull(view(R.id.recyclerOBlist));
        assertEquals(0, shownPage());
        assertTrue(view(R.id.btnImg).isSelected());
        // Storage permission is the second entry of the last permission request.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }

    /**
     * Checks that exactly the given button is selected and shows its _sel icon. Index 1 of
     * getCompoundDrawables is the top drawable.
     */
    void assertSelected(int page, int button) {
        assertEquals(page, shownPage());
        for (int id : new int[] {R.id.btnImg, R.id.btnCheckList, R.id.btnOB}) {
            assertEquals(id == button, view(id).isSelected());
        }
        // the selected tab shows its _sel icon, the others their _normal one
        Button selected = view(button);
        assertEquals(page == 0 ? R.drawable.img_sel : page == 1 ? R.drawable.checklist_sel : R.drawable.ob_sel,
                shadowOf(selected.getCompoundDrawables()[1]).getCreatedFromResId());
        Button image = view(R.id.btnImg);
        // The Image tab's normal icon is checked only when another tab is selected.
        if (button != R.id.btnImg) {
            assertEquals(R.drawable.img_normal, shadowOf(image.getCompoundDrawables()[1]).getCreatedFromResId());
        }
    }

    @Test
    public void buttonsAndPagerSwitchPagesAndMarkTheirButton() {
        start();
        click(R.id.btnCheckList);
        assertSelected(1, R.id.btnCheckList);
        click(R.id.btnOB);
        assertSelected(2, R.id.btnOB);
        click(R.id.btnImg);
        assertSelected(0, R.id.btnImg);
        ((ViewPager) view(R.id.viewpagerMain)).setCurrentItem(2);
        // Moving the pager directly must mark the matching button too.
        assertSelected(2, R.id.btnOB);
        ((ViewPager) view(R.id.viewpagerMain)).setCurrentItem(1);
        assertSelected(1, R.id.btnCheckList);
    }

    @Test
    public void quitAndTheHomeArrowFinish() {
        start();
        click(R.id.btnQuit);
        assertTrue(activity.isFinishing());
        // A fresh activity, because the first one is already finishing.
        start();
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
