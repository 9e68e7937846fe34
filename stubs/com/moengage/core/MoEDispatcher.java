// Stand-in for the MoEngage SDK's MoEDispatcher: keeps the device attributes tracked and, through its device manager, the device's registration ids after each push-token change.
package com.moengage.core;

import android.content.Context;

import com.moengage.core.model.RegistrationIds;
import com.moengage.core.storage.RepositoryProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoEDispatcher {

    private static MoEDispatcher instance;

    private final JSONObject deviceAttributes = new JSONObject();
    private final DeviceManager deviceManager = new DeviceManager();

    private MoEDispatcher() {
    }

    public static synchronized MoEDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new MoEDispatcher();
        }
        return instance;
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * Adds the attributes to the device's, replacing those of the same name.
     */
    public synchronized void trackDeviceAttribute(JSONObject attributes) throws JSONException {
        for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
            String name = names.next();
            deviceAttributes.put(name, attributes.get(name));
        }
    }

    public JSONObject getDeviceAttributes() {
        return deviceAttributes;
    }

    public static class DeviceManager {

        private final List<RegistrationIds> updates = new ArrayList<>();

        /**
         * Reports the device with the registration ids it now has (the push token just saved).
         */
        public synchronized void onPushTokenChanged(Context context) {
            updates.add(RepositoryProvider.INSTANCE.getRepository(context, SdkConfig.getInstance()).getRegistrationIds());
        }

        /**
         * The registration ids reported, in order.
         */
        public List<RegistrationIds> getUpdates() {
            return updates;
        }
    }
}
