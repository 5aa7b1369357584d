/*
 * Stand-in for the shrunk USB mass-storage library's partition: its file system is the stick's
 * local folder (see com.github.mjdev.libaums.a_2).
 */
package com.github.mjdev.libaums.c;

import com.github.mjdev.libaums.b.f;

import java.io.File;

public class a_2 {
    private final File folder;

    public a_2(File folder) {
        this.folder = folder;
    }

    /** The file system. */
    public FileSystem c() {
        return new FileSystem();
    }

    public class FileSystem {
        /** The root folder. */
        public f a() {
            return new f(folder);
        }
    }
}
