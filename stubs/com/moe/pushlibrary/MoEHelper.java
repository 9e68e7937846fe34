// Stand-in for the MoEngage SDK's MoEHelper: user attributes, events and callbacks, kept for a run to read.
package com.moe.pushlibrary;

import android.app.ActivityManager;
import android.content.Context;

import com.moengage.core.PayloadBuilder;
import com.moengage.core.callback.SdkCallback;
import com.moengage.inapp.InAppController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MoEHelper {

    /**
     * The keys under which setUniqueId, setFirstName, setLastName, setFullName, setEmail and
     * setMobileNumber keep their values among the user attributes.
     */
    public static final String UNIQUE_ID = "unique_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String MOBILE = "mobile";

    private static MoEHelper instance;

    private final Map<String, String> userAttributes = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<SdkCallback> callbacks = new ArrayList<>();

    private MoEHelper() {
    }

    public static synchronized MoEHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MoEHelper();
        }
        return instance;
    }

    public void setUserAttribute(String name, String value) {
        userAttributes.put(name, value);
    }

    public void setUniqueId(String uniqueId) {
        setUserAttribute(UNIQUE_ID, uniqueId);
    }

    public void setFirstName(String firstName) {
        setUserAttribute(FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) {
        setUserAttribute(LAST_NAME, lastName);
    }

    public void setFullName(String fullName) {
        setUserAttribute(NAME, fullName);
    }

    public void setEmail(String email) {
        setUserAttribute(EMAIL, email);
    }

    public void setMobileNumber(String phone) {
        setUserAttribute(MOBILE, phone);
    }

    public void trackEvent(String eventName, PayloadBuilder properties) {
        events.add(new Event(eventName, properties));
        InAppController.getInstance().onEventTracked(new com.moe.pushlibrary.models.Event(eventName, properties.getProperties()));
    }

    public void addCallback(SdkCallback callback) {
        callbacks.add(callback);
    }

    public Map<String, String> getUserAttributes() {
        return userAttributes;
    }

    /**
     * In the order tracked.
     */
    public List<Event> getEvents() {
        return events;
    }

    public List<SdkCallback> getCallbacks() {
        return callbacks;
    }

    public static class Event {
        public final String name;
        public final PayloadBuilder properties;

        Event(String name, PayloadBuilder properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private final List<String> appContext = new ArrayList<>();

    /**
     * The app's current in-app contexts, which campaigns that name contexts must match.
     */
    public List<String> getAppContext() {
        return appContext;
    }

    /**
     * True while none of the app's processes is in the foreground, i.e. no activity of the app is
     * shown.
     */
    public static boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
