// Stand-in for Onfido's Face: the upload id of the captured face.
package com.onfido.android.sdk.capture.upload;

public class Face {

    private final String id;

    public Face(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
