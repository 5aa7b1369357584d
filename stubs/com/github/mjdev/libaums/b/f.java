/*
 * Stand-in for the shrunk USB mass-storage library's file or folder on a stick, kept as a local
 * file (see com.github.mjdev.libaums.a_2).
 */
package com.github.mjdev.libaums.b;

import java.io.File;
import java.io.IOException;

public class f {
    final File file;

    public f(File file) {
        this.file = file;
    }

    /** The name. */
    public String b() {
        return file.getName();
    }

    /** The entries of a folder. */
    public f[] c() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + file);
        }
        f[] entries = new f[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new f(files[i]);
        }
        return entries;
    }

    /** Makes a folder in this one. */
    public f a(String name) throws IOException {
        File dir = new File(file, name);
        if (!dir.mkdir()) {
            throw new IOException("cannot make folder " + dir);
        }
        return new f(dir);
    }

    /** Makes a file in this folder. */
    public f b(String name) throws IOException {
        File created = new File(file, name);
        if (!created.createNewFile()) {
            throw new IOException("cannot make file " + created);
        }
        return new f(created);
    }

    /** Deletes it. */
    public void e() throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
