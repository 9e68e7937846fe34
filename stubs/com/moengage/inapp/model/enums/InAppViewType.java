// Stand-in for the MoEngage SDK's InAppViewType: the kinds of widget the stand-in draws.
package com.moengage.inapp.model.enums;

public enum InAppViewType {
    TEXT, BUTTON
}
