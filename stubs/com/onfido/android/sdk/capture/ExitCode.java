// Stand-in for Onfido's ExitCode: why the user left the capture flow.
package com.onfido.android.sdk.capture;

public enum ExitCode {
    USER_LEFT_ACTIVITY
}
