// Stand-in for the MoEngage SDK's InAppDelayInfo: the global delay between in-apps, the last time one was shown and the time now.
package com.moengage.inapp.model;

public class InAppDelayInfo {

    public final long globalDelay;
    public final long lastShowTime;
    public final long currentTime;

    public InAppDelayInfo(long globalDelay, long lastShowTime, long currentTime) {
        this.globalDelay = globalDelay;
        this.lastShowTime = lastShowTime;
        this.currentTime = currentTime;
    }
}
