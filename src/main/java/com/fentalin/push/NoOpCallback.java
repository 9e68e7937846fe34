package com.fentalin.push;

import com.moengage.core.h0.b;

/**
 * Implements the callback with an empty body, so calling a() has no effect.
 */
public class NoOpCallback implements b {
    @Override
    public void a() {

    }
}
