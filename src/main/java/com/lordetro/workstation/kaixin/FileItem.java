/*
 * Holds a file path and the name after its last slash, worked out once in the constructor.
 */
package com.lordetro.workstation.kaixin;

public class FileItem {
    private String path;
    private String name;

    public FileItem(String path) {
        this.path = path;
        int start = path.lastIndexOf("/");
        int end = path.length();

        // end is the length and never -1, so only start matters: for a/b.jpg it is 1, the ++ makes
        // it 2 and the name is b.jpg; with no slash the name stays null.
        if (-1 != start && -1 != end) {
            name = path.substring(++start, end);
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
