/*
 * Stand-in for the USB mass-storage library's output stream, writing a file on a stick
 * (see com.github.mjdev.libaums.UsbMassStorageDevice).
 */
package com.github.mjdev.libaums.fs;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class UsbFileOutputStream extends FilterOutputStream {
    public UsbFileOutputStream(UsbFile file) throws IOException {
        super(new FileOutputStream(file.file));
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }
}
