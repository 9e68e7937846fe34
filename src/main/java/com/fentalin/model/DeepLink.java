/*
 * Mutable pair of a Uri and a display label, with plain accessors; both start as null.
 */
package com.fentalin.model;

import android.net.Uri;

public class DeepLink {
    Uri uri;
    String label;

    public Uri getUri() {
        return uri;
    }

    public String getLabel() {
        return label;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
