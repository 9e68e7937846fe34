// Stand-in for the MoEngage SDK's activity that a push notification's click opens: hands the push payload to the app's PushMessageListener.
package com.moengage.pushbase;

import android.app.Activity;
import android.os.Bundle;

public class PushClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushMessageListenerHolder.getInstance().getMessageListener().onNotificationClicked(this, getIntent().getExtras());
        finish();
    }
}
