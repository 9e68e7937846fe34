// Stand-in for the MoEngage SDK's TaskExecutor: runs the submitted tasks one at a time, in order, on a background thread.
package com.moengage.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void submit(SdkTask task) {
        executor.execute(task::execute);
    }
}
