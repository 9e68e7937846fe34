// Stand-in for the MoEngage SDK's SdkTask: a piece of work for TaskExecutor.
package com.moengage.core.task;

public interface SdkTask {

    void execute();
}
