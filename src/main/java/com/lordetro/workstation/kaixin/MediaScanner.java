package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tells the media scanner about a file or directory tree. The work starts only once the scanner
 * connection is up.
 */
public class MediaScanner{
    private static final String TAG = "MediaScanner";

    private MediaScannerConnection scanner = null;
    private MediaScanClient client = null;

    private File pendingFile = null;
    private String mimeType = null;

    public MediaScanner(Context context){
        if(client==null){
            client = new MediaScanClient();
        }
        if(scanner==null){
            scanner = new MediaScannerConnection(context,client);
        }
    }

    /**
     * Only one pending file is kept. A second call before the connection is up replaces the first.
     */
    public void scanFile(File file,String type){
        pendingFile =file;
        mimeType = type;
        scanner.connect();
    }

    // 扫描客户端
    class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final AtomicInteger remaining = new AtomicInteger();

        /**
         * Files are collected directly. Directories are walked recursively. Listing can return null,
         * for example on an unreadable directory, and then nothing below it is scanned.
         */
        private void scanRecursive(File f, List<String> paths) {
            Log.i(TAG, "scan " + f.getAbsolutePath());
            if (f.isFile()) {
                paths.add(f.getAbsolutePath());

                return;
            }

            if(f.listFiles() == null) return;
            File[] flst = f.listFiles();
            for (File fTmp : flst) {
                scanRecursive(fTmp, paths);
            }
        }
        @Override
        public void onMediaScannerConnected() {
            if(pendingFile ==null) return;
            List<String> paths = new ArrayList<>();
            scanRecursive(pendingFile, paths);
            // Completions may arrive on another thread, so the count is set before the first scan.
            remaining.set(paths.size());
            if (paths.isEmpty()) {
                // nothing to scan, so no completion will come to disconnect
                scanner.disconnect();
            }
            for (String path : paths) {
                scanner.scanFile(path, null);
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects once every file the walk asked for has completed.
            if (remaining.decrementAndGet() == 0) {
                scanner.disconnect();
            }
        }
    }

}
