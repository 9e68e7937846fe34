/*
 * Checks that, once ModuleRegistry has initialized the SDK, a line passed to Logger.warn reaches
 * Android's log under LogExecutor's tag at WARN level. ShadowLog collects every logged line, so
 * the test looks for its own message among the SDK's other lines instead of expecting it alone.
 */
package com.moengage.core.logger;

import static org.junit.Assert.assertTrue;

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

        // The SDK's start (MoEngage.initialize, as the app runs it) logs lines of its own.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(LogExecutor.TAG);
        assertTrue(lines.stream().anyMatch(line -> line.type == Log.WARN && line.msg.equals("Core_Test warn() : hello")));
    }
}
