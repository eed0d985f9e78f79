/*
 * Tests the download listener that WebActivity registers on its WebView, taken from the WebView's
 * shadow. A data URL is decoded into a file in public Pictures, and invalid Base64 writes nothing.
 * An https URL becomes one DownloadManager request, with no file written directly.
 */
package com.torvelix.virtualsports.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotDownloadListenerTest {

    private WebActivity activity;
    private DownloadListener listener;
    /**
     * The same directory the listener writes to.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void start() {
        activity = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        listener = shadowOf(webView).getDownloadListener();
    }

    private File[] saved() {
        File[] files = pictures.listFiles();
        // listFiles returns null when the directory doesn't exist yet, which counts as no files
        // saved.
        return files == null ? new File[0] : files;
    }

    @Test
    public void dataUrl_savesTheDecodedImageInPictures_invalidBase64SavesNothing() throws Exception {
        listener.onDownloadStart("data:image/png;base64,@@not*base64!", "ua", null, "image/png", 20);
        // Checked first, while Pictures is still empty, so zero files shows that the failed decode
        // left nothing behind.
        assertEquals(0, saved().length);

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        // NO_WRAP keeps the Base64 on one line, as in a real data URL.
        String url = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
        listener.onDownloadStart(url, "ua", null, "image/png", url.length());
        File[] files = saved();
        assertEquals(1, files.length);
        // The name is the listener's screenshot-<millis> prefix plus the extension taken from
        // image/png.
        assertTrue(files[0].getName(), files[0].getName().matches("screenshot-\\d+\\.png"));
        assertArrayEquals(png, Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void httpsUrl_isEnqueuedWithDownloadManager() {
        String url = "https://app.virtualsports.com.au/shot.jpg";
        listener.onDownloadStart(url, "ua", null, "image/jpeg", 100);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("image/jpeg", request.getMimeType());
        // Only the prefix is compared, because the full path ends in the generated, time-based
        // name.
        assertTrue(request.getDestination().getPath().startsWith(pictures.getPath()));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The https branch hands off to DownloadManager and writes no file itself.
        assertEquals(0, saved().length);
    }
}
