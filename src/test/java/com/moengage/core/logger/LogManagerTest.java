package com.moengage.core.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.moengage.core.Logger;
import com.moengage.core.ModuleRegistry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    @Test
    public void onceTheSdkStartsItsLogLinesGoThroughTheExecutor() {
        ModuleRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());

        Logger.warn("Core_Test warn() : hello");

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(LogExecutor.TAG);
        assertEquals(1, lines.size());
        assertEquals(Log.WARN, lines.get(0).type);
        assertEquals("Core_Test warn() : hello", lines.get(0).msg);
    }
}
