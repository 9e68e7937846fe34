// Stand-in for the MoEngage SDK's Module: a part of the SDK that ModuleRegistry tells when the app goes to the background.
package com.moengage.core.module;

import android.content.Context;

public interface Module {

    void onBackground(Context context);
}
