// Stand-in for Onfido's DocumentSide: the upload id of one captured side of a document.
package com.onfido.android.sdk.capture.upload;

public class DocumentSide {

    private final String id;
    private final Side side;

    public DocumentSide(String id, Side side) {
        this.id = id;
        this.side = side;
    }

    public String getId() {
        return id;
    }

    public Side getSide() {
        return side;
    }
}
