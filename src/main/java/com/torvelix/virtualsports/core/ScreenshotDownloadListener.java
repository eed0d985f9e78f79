/*
 * Saves images that a WebView offers for download into the public Pictures directory. A data: URL
 * is Base64-decoded and written here, an http or https URL is handed to the system
 * DownloadManager, and any other scheme is ignored. The activity is kept only to reach the
 * download service.
 */
package com.torvelix.virtualsports.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotDownloadListener implements DownloadListener {

    private static final String LOG_TAG = "VIRTUALSPORTS";

    private Activity mActivity;

    public ScreenshotDownloadListener(Activity activity) {

        mActivity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        Log.v(LOG_TAG, "onDownloadStart: " + mimetype);

        // The extension is whatever follows the first slash of the MIME type, so "image/png" gives
        // "screenshot-<millis>.png". A type without a slash makes indexOf return -1, so the whole
        // type becomes the extension.
        String name = "screenshot-" + System.currentTimeMillis() + "." + mimetype.substring(mimetype.indexOf('/') + 1);

        if (url.startsWith("data:")) {

            try {
                // The payload starts after the first comma, past the "data:...;base64" header.
                // Decoding happens before the file is opened, so invalid Base64 throws
                // IllegalArgumentException and leaves no file behind.
                byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();

                FileOutputStream out = new FileOutputStream(new File(dir, name));
                out.write(bytes);
                out.close();

            } catch (IllegalArgumentException | IOException e) {
                Log.d(LOG_TAG, "Screenshot not saved: " + e);
            }

        } else if (url.startsWith("http")) {

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // Because the branch tests startsWith("http"), https URLs take this branch too, and
            // the system service does the fetch.
            DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }
    }
}
