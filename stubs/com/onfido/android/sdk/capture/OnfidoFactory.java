// Stand-in for Onfido's OnfidoFactory: gives the capture client.
package com.onfido.android.sdk.capture;

import android.content.Context;

public class OnfidoFactory {

    private OnfidoFactory() {
    }

    public static OnfidoFactory create(Context context) {
        return new OnfidoFactory();
    }

    public Onfido getClient() {
        return new Onfido();
    }
}
