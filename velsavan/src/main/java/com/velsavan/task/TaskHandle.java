/*
 * Thin wrapper that exposes a Task and forwards cancel to it, dropping the boolean result.
 */
package com.velsavan.task;

public class TaskHandle {
    private Task task;
    public TaskHandle(Task task) {
        this.task = task;
    }

    public void cancel() {
        task.cancel();
    }

    public Task getTask() {
        return task;
    }

}
