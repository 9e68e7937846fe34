// Stand-in for the MoEngage SDK's InAppAlignment: where on the screen an in-app sits.
package com.moengage.inapp.model.enums;

public enum InAppAlignment {
    TOP, CENTER, BOTTOM
}
