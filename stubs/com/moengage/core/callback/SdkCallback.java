// Stand-in for the MoEngage SDK's callback interface, registered through MoEHelper.addCallback.
package com.moengage.core.callback;

public interface SdkCallback {
    void onCallback();
}
