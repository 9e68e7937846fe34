/*
 * Receives one error message string when an operation fails.
 */
package com.fentalin.callbacks;

public interface ErrorCallback {
    void onError(String message);
}
