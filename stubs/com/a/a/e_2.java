/*
 * Stand-in for the shrunk image loader: e_2.a(fragment).a(path).a(imageView) shows the image
 * file at path in the view, decoded by the framework's BitmapFactory.
 */
package com.a.a;

import android.graphics.BitmapFactory;
import android.support.v4.b.l;
import android.widget.ImageView;

public class e_2 {
    private String path;

    private e_2() {
    }

    public static e_2 a(l fragment) {
        return new e_2();
    }

    public e_2 a(String path) {
        this.path = path;
        return this;
    }

    public void a(ImageView view) {
        view.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
