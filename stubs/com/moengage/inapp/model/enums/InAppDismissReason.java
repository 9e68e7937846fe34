// Stand-in for the MoEngage SDK's InAppDismissReason: why an in-app went away (the stand-in names none).
package com.moengage.inapp.model.enums;

public enum InAppDismissReason {
}
