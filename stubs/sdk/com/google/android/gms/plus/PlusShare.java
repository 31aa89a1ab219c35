/*
 * Stand-in for Google+'s PlusShare (the Google+ app): builds the intent that hands a post to the
 * Google+ app's share screen.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    public static final String PLUS_PACKAGE = "com.google.android.apps.plus";
    public static final String EXTRA_CONTENT_URL = "content_url";

    private PlusShare() {
    }

    public static final class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PLUS_PACKAGE);

        /**
         * The activity is ignored in this stub, where the library's builder keeps it and uses it
         * when making the share intent.
         */
        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        public Builder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
