// Stand-in for Onfido's captured document: its front and back sides.
package com.onfido.android.sdk.capture.upload;

public class Document {

    private final DocumentSide front;
    private final DocumentSide back;

    public Document(DocumentSide front, DocumentSide back) {
        this.front = front;
        this.back = back;
    }

    public DocumentSide getFront() {
        return front;
    }

    /**
     * Null for a document captured on one side only.
     */
    public DocumentSide getBack() {
        return back;
    }
}
