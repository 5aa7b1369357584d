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
        assertEquals(3, pager.getChildCount());
        assertNotNull(view(R.id.recyclerImg));
        assertNotNull(view(R.id.recyclerChecklist));
        assertNotNull(view(R.id.recyclerOBlist));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(view(R.id.btnImg).isSelected());
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }
}
