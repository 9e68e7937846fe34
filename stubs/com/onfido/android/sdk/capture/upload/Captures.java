// Stand-in for Onfido's Captures: what a completed capture flow returns.
package com.onfido.android.sdk.capture.upload;

public class Captures {

    private final Document document;
    private final Face face;

    public Captures(Document document, Face face) {
        this.document = document;
        this.face = face;
    }

    /**
     * Null when the flow captured no document.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Null when the flow captured no face.
     */
    public Face getFace() {
        return face;
    }
}
