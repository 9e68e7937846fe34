// Stand-in for the MoEngage SDK's TaskResult: whether a Task did its work.
package com.moengage.core.executor;

public class TaskResult {

    private boolean successful;

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
