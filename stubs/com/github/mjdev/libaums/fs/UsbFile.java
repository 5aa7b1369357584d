/*
 * Stand-in for the USB mass-storage library's file or folder on a stick, kept as a local file
 * (see com.github.mjdev.libaums.UsbMassStorageDevice).
 */
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;

public class UsbFile {
    final File file;

    public UsbFile(File file) {
        this.file = file;
    }

    /** The name. */
    public String getName() {
        return file.getName();
    }

    /** The entries of a folder. */
    public UsbFile[] listFiles() throws IOException {
        File[] files = file.listFiles();
        // Listing a plain file throws IOException in this stub, whereas libaums throws
        // UnsupportedOperationException for a file.
        if (files == null) {
            throw new IOException("not a folder: " + file);
        }
        UsbFile[] entries = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new UsbFile(files[i]);
        }
        return entries;
    }

    /** Makes a folder in this one. */
    public UsbFile createDirectory(String name) throws IOException {
        File dir = new File(file, name);
        if (!dir.mkdir()) {
            throw new IOException("cannot make folder " + dir);
        }
        return new UsbFile(dir);
    }

    /** Makes a file in this folder. */
    public UsbFile createFile(String name) throws IOException {
        File created = new File(file, name);
        if (!created.createNewFile()) {
            throw new IOException("cannot make file " + created);
        }
        return new UsbFile(created);
    }

    /** Deletes it. */
    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
