// Stand-in for the MoEngage SDK's ModuleRegistry: starts the core modules and tells every registered module when the app goes to the background.
package com.moengage.core;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.moengage.core.logger.LogManager;
import com.moengage.core.module.Module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleRegistry {

    private static ModuleRegistry instance;

    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public static synchronized ModuleRegistry getInstance() {
        if (instance == null) {
            instance = new ModuleRegistry();
        }
        return instance;
    }

    public void register(Module module) {
        modules.add(module);
    }

    /**
     * The SDK's start (MoEngage.initialize): plugs the log executor into Logger and, from then on,
     * calls every registered module's onBackground() when the app's UI is hidden.
     */
    public void initialize(Context context) {
        LogManager logManager = LogManager.getSharedInstance();
        logManager.initialize();
        register(logManager);
        Context appContext = context.getApplicationContext();
        appContext.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                if (level == TRIM_MEMORY_UI_HIDDEN) {
                    for (Module module : modules) {
                        module.onBackground(appContext);
                    }
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }
        });
    }
}
