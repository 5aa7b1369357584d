/*
 * Stand-in for the USB mass-storage library's partition: its file system is the stick's local
 * folder (see com.github.mjdev.libaums.UsbMassStorageDevice).
 */
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;

public class Partition {
    private final File folder;

    public Partition(File folder) {
        this.folder = folder;
    }

    /** The file system. */
    public FileSystem getFileSystem() {
        return new FileSystem();
    }

    public class FileSystem {
        /** The root folder. */
        public UsbFile getRootDirectory() {
            return new UsbFile(folder);
        }
    }
}
