/*
 * Reports success or failure of an operation on a FileBundle.
 */
package com.fentalin.callbacks;

import com.fentalin.model.FileBundle;

public interface DocumentCallback {
    void onSuccess(FileBundle fileBundle);
    void onFailure(FileBundle fileBundle);
}
