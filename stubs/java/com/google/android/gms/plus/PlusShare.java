/*
 * Stand-in for Google Play services' PlusShare, which no package registry serves: the Builder
 * makes a plain ACTION_SEND intent with the text and the link, for any app that shares text.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private String text = "";
        private Uri url;

        /**
         * The activity is ignored; Play services' Builder records its caller.
         */
        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Intent getIntent() {
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
            return intent;
        }
    }
}
