// Stand-in for Onfido's CountryCode: the country a document is issued in.
package com.onfido.android.sdk.capture.utils;

public enum CountryCode {
    IN
}
