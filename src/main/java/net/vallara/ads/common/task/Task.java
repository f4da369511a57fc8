/*
 * Base class for one unit of work that belongs to a TaskGroup, which does the actual execution and
 * reports success or failure back to each of its tasks. A task registers itself with its group on
 * construction and unregisters on every terminal path (succeed, fail, cancel) through release,
 * which also tells its dispatcher so the dispatcher can start waiting work.
 */
package net.vallara.ads.common.task;

import net.vallara.ads.common.util.ErrorInfo;

public abstract class Task {
    protected TaskState state = TaskState.INIT;
    protected TaskGroup group;
    /**
     * Package-private so that TaskDispatcher.addWithPriority can assign itself here.
     */
    TaskDispatcher dispatcher;
    private Object tag;
    private TaskListener listener;
    private DelayedTimer cleanup;

    protected Task(TaskGroup taskGroup) {
        group = taskGroup;
        group.addTask(this);
    }

    /**
     * The group is left first: if this was its last task, removeTask cancels the group. finish
     * then removes the task from the dispatcher's buckets and schedules the next dispatch.
     */
    private void release() {
        listener = null;
        group.removeTask(this);
        if (dispatcher != null) {
            dispatcher.finish(this);
        }

        if (cleanup != null) {
            cleanup.cancel();
        }
    }

    protected TaskGroup getGroup() {
        return group;
    }

    protected void onProgress(float percent) {

    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The task takes on the new group's state, so a task that joins an already RUNNING group is
     * RUNNING too, and a later start() does nothing. Leaving the old group can cancel that group
     * if it is left empty.
     */
    void setGroup(TaskGroup g) {
        group.removeTask(this);
        group = g;
        state = group.getState();
        group.addTask(this);
    }

    protected void fail(ErrorInfo error) {
        state = TaskState.FAILED;
        if (listener != null) {
            listener.onFailure(error);
        }
        release();
    }

    /**
     * Subclasses return true when this task can share the given task's group; the dispatcher then
     * merges it into that task's bucket.
     */
    public boolean shouldReplace(Task task) {
        return false;
    }

    /**
     * Starts only from INIT; group.start is itself guarded, so a group shared by several tasks
     * executes once.
     */
    public void start() {
        if (state == TaskState.INIT) {
            state = TaskState.RUNNING;
            group.start();
        }
    }

    public void cancel() {
        state = TaskState.CANCELED;
        release();
    }

    public Object getTag() {
        return tag;
    }

    protected void succeed() {
        state = TaskState.SUCCESS;
        if (listener != null) {
            listener.onSuccess();
        }
        release();
    }

    public TaskDispatcher getDispatcher() {
        return dispatcher;
    }
}
