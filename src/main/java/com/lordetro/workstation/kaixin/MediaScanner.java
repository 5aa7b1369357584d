package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Tells the media scanner about a file or directory tree. The work starts only once the scanner
 * connection is up.
 */
public class MediaScanner{
    private static final String TAG = "f";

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
        /**
         * Files are scanned directly. Directories are walked recursively. Listing can return null,
         * for example on an unreadable directory, and then nothing below it is scanned.
         */
        private void scanRecursive(File f, String mimeType) {
            Log.i(TAG, "scan " + f.getAbsolutePath());
            if (f.isFile()) {
                scanner.scanFile(f.getAbsolutePath(), null);

                return;
            }

            if(f.listFiles() == null) return;
            File[] flst = f.listFiles();
            for (File fTmp : flst) {
                scanRecursive(fTmp, mimeType);
            }
        }
        @Override
        public void onMediaScannerConnected() {
            if(pendingFile ==null) return;
            scanRecursive(pendingFile, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnects after the first completed scan callback.
            scanner.disconnect();
        }
    }

}
