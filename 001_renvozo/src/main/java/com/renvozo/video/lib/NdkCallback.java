/*
 * Mutable event record: an error, a task start, or a task finish.
 */
package com.renvozo.video.lib;

public class NdkCallback {

    public boolean isFromError = false;
    public boolean isNewTask = false;
    public boolean isFinish = false;
    public long taskId;
    public int code;
    public String error;

}
