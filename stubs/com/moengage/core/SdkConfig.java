// Stand-in for the MoEngage SDK's SdkConfig: the one configuration instance the SDK's parts read.
package com.moengage.core;

public class SdkConfig {

    private static SdkConfig instance;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }
}
