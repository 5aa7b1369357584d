/*
 * Stand-in for the USB mass-storage library's device class. A USB stick is a device that
 * is not rebuilt here: every USB device with a mass-storage interface that UsbManager lists counts
 * as a stick, and each stick keeps its files in the local folder
 * <files dir>/usb/<device name, '/' as '_'>, so that a try can read back what was copied.
 */
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {
    private final UsbDevice device;
    private final File folder;

    private UsbMassStorageDevice(UsbDevice device, File folder) {
        this.device = device;
        this.folder = folder;
    }

    /** The sticks among the USB devices. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> sticks = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    File folder = new File(context.getFilesDir(), "usb/" + device.getDeviceName().replace('/', '_'));
                    sticks.add(new UsbMassStorageDevice(device, folder));
                    break;
                }
            }
        }
        return sticks.toArray(new UsbMassStorageDevice[0]);
    }

    /** The USB device. */
    public UsbDevice getUsbDevice() {
        return device;
    }

    /** Opens the stick. */
    public void init() throws IOException {
        // Unlike libaums, whose init throws IllegalStateException when the app lacks permission
        // for the USB device, this stub never checks permission and only makes the stick's folder.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot open " + folder);
        }
    }

    /** The partitions: a stick here has one. */
    public List<Partition> getPartitions() {
        return Collections.singletonList(new Partition(folder));
    }
}
