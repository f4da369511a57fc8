/*
 * Queues tasks and starts them under a concurrency limit. Tasks are kept in buckets: a new task
 * that shouldReplace the first task of an existing bucket joins that bucket and that task's group,
 * so tasks that share work run as one unit. Buckets move from waiting to running in FIFO order, a
 * high-priority add puts its bucket at the front, and each finished task schedules a deferred
 * dispatch that fills the freed slots.
 */
package net.vallara.ads.common.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.ads.common.util.Logger;

public class TaskDispatcher {
    private DelayedTimer cleanupTask;
    private boolean autoStart;
    /**
     * Counts running buckets, not individual tasks.
     */
    private int maxConcurrent;
    /**
     * Each inner list is one bucket of tasks that share a group; the first task in a bucket is the
     * one that new tasks are matched against.
     */
    private List<List<Task>> waiting;
    private List<List<Task>> running;
    private boolean paused;

    public TaskDispatcher() {
        this(10);
    }

    public TaskDispatcher(int maxConcurrent) {
        this(maxConcurrent, true);
    }

    public TaskDispatcher(int maxConcurrent, boolean autoStart) {
        this.maxConcurrent = maxConcurrent;
        running = new ArrayList<>(maxConcurrent);
        waiting = new ArrayList<>();
        this.autoStart = autoStart;
    }

    private void dispatchIfAutoStart() {
        if (autoStart) {
            dispatch();
        }
    }

    /**
     * Removes the task from the first bucket that holds it and drops that bucket once it is empty,
     * so running.size() reflects only live buckets.
     */
    private boolean removeFrom(Task task, List<List<Task>> from) {
        List<Task> bucket = null;
        boolean removed = false;
        Iterator<List<Task>> iterator = from.iterator();
        while (iterator.hasNext()) {
            bucket = iterator.next();
            if (bucket.contains(task)) {
                bucket.remove(task);
                removed = true;
                break;
            }
        }

        if (removed && bucket.isEmpty()) {
            from.remove(bucket);
        }

        return removed;
    }

    /**
     * Returns the index of the bucket the task joined, or -1. Empty buckets are skipped because
     * they have no first task to compare with.
     */
    private int mergeInto(Task task, List<List<Task>> into) {
        for (int i = 0; i < into.size(); ++i) {
            List<Task> bucket = into.get(i);
            if (bucket.isEmpty()) {
                continue;
            }
            Task firstTask = bucket.get(0);
            if (task.shouldReplace(firstTask)) {
                task.setGroup(firstTask.getGroup());
                bucket.add(task);
                return i;
            }
        }

        return -1;
    }

    public void setMaxConcurrent(int n) {
        if (n != maxConcurrent) {
            maxConcurrent = n;
            dispatchIfAutoStart();
        }
    }

    // Keeps only the waiting tasks whose tag matches.
    public void removeByTag(Object tag) {
        // The kept tasks are re-added with normal priority, so buckets are rebuilt and may merge
        // differently or into running buckets, and add may start some of them right away.
        List<Task> tasks = new ArrayList<>();
        for (Task task : getWaitingTasks()) {
            if (task.getTag() != null && task.getTag().equals(tag)) {
                tasks.add(task);
            }
        }

        waiting.clear();
        for (Task task : tasks) {
            add(task);
        }
    }

    public void add(Task task) {
        addWithPriority(task, false);
    }

    public void addWithPriority(Task task, boolean highPriority) {
        if (task == null) {
            return;
        }

        // Set before merging so that the task's release can report back here even when it joins an
        // existing bucket.
        task.dispatcher = this;

        // Joining a running bucket returns at once, without dispatching, because the task shares
        // work that has already started.
        if (mergeInto(task, running) >= 0) {
            return;
        }

        int bucketIndex = mergeInto(task, waiting);
        if (bucketIndex < 0) {
            bucketIndex = waiting.size();
            List<Task> newBucket = new ArrayList<>();
            newBucket.add(task);
            waiting.add(newBucket);
        }

        // Example: with three waiting buckets, a new bucket gets index 3 and is then moved to
        // index 0, so it is started before the other three.
        if (highPriority && bucketIndex != 0) {
            List<Task> bucket = waiting.remove(bucketIndex);
            waiting.add(0, bucket);
        }

        Logger.debug("Wait List:" + waiting.size() + "  Work List:" + running.size());

        dispatchIfAutoStart();
    }

    public List<Task> findByTag(Object tag) {
        List<Task> tasks = new ArrayList<>();

        for (List<Task> bucket : running) {
            for (Task task : bucket) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }

        for (List<Task> bucket : waiting) {
            for (Task task : bucket) {
                if (task.getTag() != null && task.getTag().equals(tag)) {
                    tasks.add(task);
                }
            }
        }

        return tasks;
    }

    public void resume() {
        paused = false;
        dispatch();
    }

    /**
     * Running buckets are searched first; a task is expected to be in only one of the two lists.
     */
    public void finish(Task task) {
        if (!removeFrom(task, running)) {
            removeFrom(task, waiting);
        }

        if (running.isEmpty() && waiting.isEmpty()) {
            Logger.debug("Task dispatcher becomes empty.");
        }
        // Any pending dispatch is cancelled and a new one is scheduled, so several finishes in a
        // row lead to one deferred dispatch rather than one per task.
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        cleanupTask = new DelayedTimer();
        cleanupTask.schedule(new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
    }

    /**
     * Moves whole buckets from the head of waiting into running until the bucket limit is reached.
     * Example: with maxConcurrent 2, one running bucket and three waiting, only the first waiting
     * bucket is moved.
     */
    protected void dispatch() {
        if (paused) {
            return;
        }

        while (running.size() < maxConcurrent && waiting.size() > 0) {
            List<Task> bucket = waiting.get(0);
            waiting.remove(0);
            running.add(bucket);
            // Iterates over a copy so that a task that changes its bucket while starting does not
            // disturb this loop.
            for (final Task task : new ArrayList<Task>(bucket)) {
                task.start();
                Logger.debug("Start task:" + task);
            }
        }

        Logger.debug("Wait List:" + waiting.size() + "  Work List:" + running.size());
    }

    public void cancelByTag(Object tag) {
        // findByTag returns a new list, so cancel removing tasks from buckets through finish does
        // not disturb this loop.
        for (Task task : findByTag(tag)) {
            task.cancel();
        }
    }

    /**
     * The discarded tasks are neither cancelled nor notified.
     */
    public void clearWaiting() {
        waiting.clear();
    }

    public int countTasks() {
        int n = 0;
        for (List<Task> bucket : running) {
            n += bucket.size();
        }
        for (List<Task> bucket : waiting) {
            n += bucket.size();
        }

        return n;
    }

    public List<Task> getWaitingTasks() {
        List<Task> tasks = new ArrayList<>();
        for (List<Task> bucket : waiting) {
            tasks.addAll(bucket);
        }

        return tasks;
    }
}
