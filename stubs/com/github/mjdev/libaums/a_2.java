/*
 * Stand-in for the shrunk USB mass-storage library's device class. A USB stick is a device that
 * is not rebuilt here: every USB device with a mass-storage interface that UsbManager lists counts
 * as a stick, and each stick keeps its files in the local folder
 * <files dir>/usb/<device name, '/' as '_'>, so that a try can read back what was copied.
 */
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    private final UsbDevice device;
    private final File folder;

    private a_2(UsbDevice device, File folder) {
        this.device = device;
        this.folder = folder;
    }

    /** The sticks among the USB devices. */
    public static a_2[] a(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<a_2> sticks = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    File folder = new File(context.getFilesDir(), "usb/" + device.getDeviceName().replace('/', '_'));
                    sticks.add(new a_2(device, folder));
                    break;
                }
            }
        }
        return sticks.toArray(new a_2[0]);
    }

    /** The USB device. */
    public UsbDevice c() {
        return device;
    }

    /** Opens the stick. */
    public void a() throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot open " + folder);
        }
    }

    /** The partitions: a stick here has one. */
    public List<com.github.mjdev.libaums.c.a_2> b() {
        return Collections.singletonList(new com.github.mjdev.libaums.c.a_2(folder));
    }
}
