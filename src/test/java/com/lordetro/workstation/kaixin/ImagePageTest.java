/*
 * Tests the Image page. Get Data lists the .bmp files in kxStation/image newest first, and a
 * tapped picture opens in a viewer. Album has every file under kxStation scanned into the media
 * store, then opens the gallery. A content provider registered under the media store authority
 * records each scan request, so the test can compare them with the files it wrote.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 7: the Image page. */
public class ImagePageTest extends AppTestBase {
    @Test
    public void getDataReloadsNewestFirstAndATappedPictureOpensInAViewer() throws Exception {
        start();
        File dir = new File(station, "image");
        for (String name : new String[] {"DSC001_20240101000000.bmp", "DSC003_20240103000000.bmp", "notes.txt",
                "DSC002_20240102000000.bmp"}) {
            // Every file holds the same BMP bytes; only the names differ, and notes.txt is there
            // to be left out.
            Files.write(new File(dir, name).toPath(), ScannerTest.bmp());
        }
        click(R.id.btnImgGetData);
        RecyclerView grid = view(R.id.recyclerImg);
        // Three pictures without notes.txt, newest first: DSC003, DSC002, DSC001.
        assertEquals(3, grid.getAdapter().getItemCount());
        View cell = grid.getChildAt(0);
        assertEquals("DSC003_20240103000000.bmp", ((TextView) cell.findViewById(R.id.ultraTxt)).getText());
        // The picture appears after the cell is bound, so the test waits until the first cell has
        // a drawable.
        await(() -> ((ImageView) cell.findViewById(R.id.ultraImg)).getDrawable() != null);
        assertEquals("DSC001_20240101000000.bmp",
                ((TextView) grid.getChildAt(2).findViewById(R.id.ultraTxt)).getText());

        // Child 1 is the middle picture, DSC002.
        grid.getChildAt(1).findViewById(R.id.ultraImg).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(dir, "DSC002_20240102000000.bmp")), viewer.getData());
        assertEquals("image/*", viewer.getType());
    }

    /** The media store: records the files it is asked to scan. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can read what the instance Robolectric creates has recorded. It is a
         * copy-on-write list because scans may arrive off the main thread while await() polls.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Each request is kept as its method, a space and its argument, which the test matches
            // against "scan_file " plus a canonical path.
            scanned.add(method + " " + arg);
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumScansKxStationAndOpensTheGallery() throws Exception {
        // Cleared first so entries from an earlier test cannot count.
        MediaStoreProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        start();
        Set<String> expected = new TreeSet<>();
        for (String name : new String[] {"image/DSC001_20240101000000.bmp", "image/DSC002_20240102000000.bmp",
                "checklist/a.db", "checklist/b.db", "ob/c.db", "report/d.png"}) {
            File file = new File(station, name);
            Files.write(file.toPath(), ScannerTest.bmp());
            // Files in all four folders are expected, each with one scan_file request naming its
            // canonical path.
            expected.add("scan_file " + file.getCanonicalPath());
        }
        click(R.id.btnAlbum);
        await(() -> MediaStoreProvider.scanned.size() >= expected.size());
        // Comparing as sets ignores the order in which the scans arrive.
        assertEquals(expected, new TreeSet<>(MediaStoreProvider.scanned));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }
}
