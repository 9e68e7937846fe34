/*
 * Reports success or failure, each carrying a StatusResult with message and details.
 */
package com.fentalin.callbacks;

import com.fentalin.model.StatusResult;

public interface ResultCallback {
    void onSuccess(StatusResult result);
    void onFailure(StatusResult result);
}
