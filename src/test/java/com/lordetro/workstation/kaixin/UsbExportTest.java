/*
 * Checks that Save copies kxStation to a USB stick. A stick with permission is taken on attach;
 * refused permission or a detach leaves Save asking for a stick. Copying walks every folder and
 * file. The stick's files are read from a folder under the app's files dir named after the device.
 * A ':' in a path is copied as a full-width '：', and a file already on the stick is left as it is.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Job 8: Save copies kxStation to a USB stick, through attach, permission and detach. */
public class UsbExportTest extends AppTestBase {
    /**
     * One device shared by all tests, so the attach and detach broadcasts name the same stick that
     * plugIn registers.
     */
    static final UsbDevice STICK = stick();

    static UsbDevice stick() {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        // A single mass-storage interface.
        configuration.setInterfaces(new Parcelable[] {
                new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Stick", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    static File stickFolder() {
        // Named after the device path with each '/' written as '_'.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "usb/_dev_bus_usb_001_002");
    }

    static void plugIn(boolean permission) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // permission says whether the manager reports access as already granted.
        shadowOf(manager).addOrUpdateUsbDevice(STICK, permission);
    }

    void broadcast(Intent intent) {
        // Every broadcast carries the stick as its device, and idling lets the receivers run
        // before the test checks toasts.
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, STICK));
        idle();
    }

    void write(String path, String text) throws Exception {
        File file = new File(station, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void saveCopiesEveryFolderAndFileLeavingFilesOnTheStick() throws Exception {
        plugIn(true);
        start();
        write("checklist/2024-03-05 14:07.db", "records");
        write("image/DSC001_20240305140709.bmp", "picture");
        write("report/ob_2024-03-05 14:07.png", "report");
        File old = new File(stickFolder(), "kxStation/image/DSC001_20240305140709.bmp");
        old.getParentFile().mkdirs();
        // An older copy already on the stick, to show that Save leaves existing files alone.
        Files.write(old.toPath(), "older copy".getBytes());

        click(R.id.btnSave);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The test waits for the progress dialog to close as the sign that copying is over.
        await(() -> !progress.isShowing());

        Path from = station.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path path : files) {
            // The walk includes kxStation itself, whose relative path is empty, and every ':' in a
            // name becomes '：'.
            File copy = new File(stickFolder(), "kxStation/" + from.relativize(path).toString().replace(':', '：'));
            assertTrue(copy.getPath(), copy.exists());
            if (Files.isRegularFile(path) && !copy.equals(old)) {
                assertArrayEquals(Files.readAllBytes(path), Files.readAllBytes(copy.toPath()));
            }
        }
        // The stick's older copy is unchanged.
        assertEquals("older copy", new String(Files.readAllBytes(old.toPath())));
        assertTrue(new File(stickFolder(), "kxStation/checklist/2024-03-05 14：07.db").isFile());
    }

    @Test
    public void aStickThatCannotBeOpenedOrWrittenIsTold() throws Exception {
        stickFolder().getParentFile().mkdirs();
        // A plain file where the stick's folder should be makes the stick unusable, so Save asks
        // for a stick.
        Files.write(stickFolder().toPath(), "not a folder".getBytes());
        plugIn(true);
        start();
        click(R.id.btnSave);
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());

        stickFolder().delete();
        File blocked = new File(stickFolder(), "kxStation/image");
        blocked.getParentFile().mkdirs();
        // Now the folder opens, but a file blocks kxStation/image, so copying the picture fails.
        // The toast shows the file name, two spaces, then the failure text.
        Files.write(blocked.toPath(), "not a folder".getBytes());
        write("image/DSC001_20240305140709.bmp", "picture");
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        click(R.id.btnSave);
        String failed = "DSC001_20240305140709.bmp  " + activity.getString(R.string.str_UFail);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noStickRefusesAndAStickIsTakenThroughAttachPermissionAndDetach() throws Exception {
        start();
        click(R.id.btnSave);
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());

        plugIn(false);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Permission refused: the stick is not taken and nothing is written to it.
        broadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertEquals(activity.getString(R.string.str_permissions), ShadowToast.getTextOfLatestToast());
        click(R.id.btnSave);
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());
        assertFalse(stickFolder().exists());

        // Permission granted: the stick is found and Save copies to it.
        broadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(activity.getString(R.string.str_Ufind), ShadowToast.getTextOfLatestToast());
        write("ob/2024-03-05 14:07.db", "ob records");
        click(R.id.btnSave);
        File copy = new File(stickFolder(), "kxStation/ob/2024-03-05 14：07.db");
        await(copy::isFile);

        // After a detach, Save asks for a stick again.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(activity.getString(R.string.str_Uout), ShadowToast.getTextOfLatestToast());
        click(R.id.btnSave);
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());
    }
}
