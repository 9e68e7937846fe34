// Stand-in for Onfido's DocumentFormat: the format of a captured document.
package com.onfido.android.sdk.capture;

public enum DocumentFormat {
    CARD
}
