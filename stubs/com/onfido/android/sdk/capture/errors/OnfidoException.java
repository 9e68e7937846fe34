// Stand-in for Onfido's OnfidoException: the error a capture flow ends with.
package com.onfido.android.sdk.capture.errors;

public class OnfidoException extends Exception {

    public OnfidoException(String message) {
        super(message);
    }
}
