/*
 * Replaces MediaScannerConnection.scanFile under Robolectric so that a scan completes
 * synchronously and ignores the MIME types.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media scanner: a scanned file is reported back at once with its file Uri.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // The callback runs on the caller's thread before scanFile returns, once per path and in
        // order, with a Uri built from that same path.
        for (String path : paths) {
            callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }
}
