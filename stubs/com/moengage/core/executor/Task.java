// Stand-in for the MoEngage SDK's executor Task: a piece of SDK work on a context that gives back a TaskResult.
package com.moengage.core.executor;

import android.content.Context;

public abstract class Task {

    protected final Context context;
    protected final TaskResult taskResult = new TaskResult();

    protected Task(Context context) {
        this.context = context;
    }

    public abstract TaskResult execute();

    public abstract String getTaskTag();

    public boolean isRetryable() {
        return false;
    }

    public boolean requiresNetwork() {
        return false;
    }
}
