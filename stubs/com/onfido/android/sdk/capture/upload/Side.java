// Stand-in for Onfido's document side enum: which side of a document a capture is.
package com.onfido.android.sdk.capture.upload;

public enum Side {
    FRONT,
    BACK
}
