/*
 * Shared execution for one or more tasks: start runs execute once, and succeed or fail record the
 * outcome and pass it to every member task on a later DelayedTimer run. Member tasks then release
 * themselves, and when the last one leaves, the group cancels itself and any pending delivery.
 */
package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.util.ErrorInfo;

public abstract class TaskGroup {
    private final List<Task> tasks = new ArrayList<>();
    protected TaskState state = TaskState.INIT;
    protected boolean finished = false;
    protected DelayedTimer runner;

    protected TaskState getState() {
        return state;
    }

    protected void onProgress(float percent) {
        for (final Task task : new ArrayList<Task>(tasks)) {
            task.onProgress(percent);
        }
    }

    /**
     * An empty group has no task left to serve, so it cancels itself.
     */
    void removeTask(Task t) {
        tasks.remove(t);
        if (tasks.isEmpty()) {
            cancel();
        }
    }

    /**
     * runner being non-null means a delivery is already scheduled, so only the first outcome,
     * success or failure, reaches the tasks.
     */
    protected void fail(final ErrorInfo err) {
        state = TaskState.FAILED;

        if (runner == null) {
            runner = new DelayedTimer();
            runner.schedule(new Runnable() {
                @Override
                public void run() {
                    // A copy is iterated because each task.fail releases the task, which removes
                    // it from tasks.
                    for (final Task task : new ArrayList<Task>(tasks)) {
                        task.fail(err);
                    }
                }
            });
        }
    }

    protected final void start() {
        if (state == TaskState.INIT) {
            state = TaskState.RUNNING;
            execute();
        }

    }

    void addTask(Task t) {
        if (!tasks.contains(t)) {
            tasks.add(t);
        }
    }

    protected abstract void execute();

    /**
     * Drops any scheduled success or failure delivery, so tasks that have not been notified yet
     * are never called back.
     */
    protected void cancel() {
        state = TaskState.CANCELED;
        if (runner != null) {
            runner.cancel();
            runner = null;
        }
    }

    protected void succeed() {
        finished = true;
        state = TaskState.SUCCESS;
        if (runner == null) {
            runner = new DelayedTimer();
            runner.schedule(new Runnable() {
                @Override
                public void run() {
                    for (final Task task : new ArrayList<Task>(tasks)) {
                        task.succeed();
                    }
                }
            });
        }
    }
}
