package com.evrino.rollereye.CustomerView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evrino.rollereye.MyInterface.ShareContentType;

/**
 * Shares one file through the system share sheet (ACTION_SEND in a chooser). Built with
 * {@link Builder}: content type (a MIME type such as those in ShareContentType), the file's
 * content Uri and the chooser title.
 */
public class Share {

    private static final String TAG = "Share";

    private Activity activity;
    private String contentType;
    private Uri shareFileUri;
    private String title;

    private Share(Builder builder) {
        this.activity = builder.activity;
        this.contentType = builder.contentType;
        this.shareFileUri = builder.shareFileUri;
        this.title = builder.title;
    }

    /**
     * Opens the chooser. Does nothing (only logs) without an activity or a file Uri, or when the
     * system has no chooser to start.
     */
    public void shareBySystem() {
        if (activity == null || shareFileUri == null) {
            Log.w(TAG, "shareBySystem: nothing to share");
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(contentType != null ? contentType : ShareContentType.FILE);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        // The ClipData carries the read grant over to the app picked in the chooser.
        shareIntent.setClipData(ClipData.newRawUri(title != null ? title : "", shareFileUri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "shareBySystem: no chooser available", e);
        }
    }

    public static class Builder {
        private Activity activity;
        private String contentType = ShareContentType.FILE;
        private Uri shareFileUri;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * MIME type of the shared file, e.g. ShareContentType.IMAGE ("image/*").
         */
        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * content:// Uri of the file (FileProvider), readable by the receiving app through the
         * grant flag.
         */
        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        /**
         * Title of the chooser.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share build() {
            return new Share(this);
        }
    }
}
