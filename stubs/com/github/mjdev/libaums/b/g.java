/*
 * Stand-in for the shrunk USB mass-storage library's output stream, writing a file on a stick
 * (see com.github.mjdev.libaums.a_2).
 */
package com.github.mjdev.libaums.b;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class g extends FilterOutputStream {
    public g(f file) throws IOException {
        super(new FileOutputStream(file.file));
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }
}
