package com.fentalin.push;

import com.moengage.core.callback.SdkCallback;

/**
 * Implements the callback with an empty body, so calling onCallback() has no effect.
 */
public class NoOpCallback implements SdkCallback {
    @Override
    public void onCallback() {

    }
}
