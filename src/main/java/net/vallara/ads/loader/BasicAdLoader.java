/*
 * Runs one loading round for an ad pool. start() resets round state and calls startLoading, which
 * fills the parallel queue (primaryQueue) and the serial queue (fallbackQueue) through
 * enqueueSlots and resumes the parallel one first. Each task gets an AdLoadSlot in pendingSlots
 * and a listener that records its ads or error and passes the slot to scheduleSlot. scheduleSlot
 * either delivers at once or, when several parallel tasks run with a positive temp inventory time,
 * holds early results so flushCompletedSlots can pass them to notifyAdsLoaded in enqueue order.
 * The serial queue resumes once the parallel queue is empty, and the round ends with
 * onLoadFinished(lastError) when both are empty.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdNetworkConfig;
import net.vallara.ads.base.analytics.AdEventReporter;
import net.vallara.ads.common.task.TaskDispatcher;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapValueReader;
import net.vallara.ads.placement.PlacementConfig;

/**
 * Loads the parallel list and then the serial list of a pool in one round.
 * With more than one parallel task, ads that arrive ahead of earlier slots are held back
 * for up to the temp inventory time, so that ads are delivered in list order.
 */
public class BasicAdLoader extends LoadStrategy {
    private PlacementConfig.PoolConfig poolConfig;
    private PlacementConfig.LoadStrategyConfig roundConfig;
    private String strategyType;

    /**
     * Slots in the order their tasks were enqueued across both lists; the head is the earliest
     * slot not yet delivered or dropped, and completeSlot removes entries.
     */
    private List<AdLoadSlot> pendingSlots;

    /**
     * Parallel task limit, read from getParallelCount() in start(); a value above 1 is one of the
     * conditions that turn on the hold-back in scheduleSlot.
     */
    private int concurrency;
    /**
     * True from construction and after stopLoad; only start() clears it, so startLoading must be
     * reached through start().
     */
    private boolean stopped;

    /**
     * Holds one task's outcome: ads on success, error on failure, and delayHandler while a
     * held-back result waits to be delivered.
     */
    class AdLoadSlot {
        String slotId;
        List<Ad> ads;
        ErrorInfo error;
        Handler delayHandler;

        public AdLoadSlot(String slotId) {
            this.slotId = slotId;
        }
    }

    TaskDispatcher primaryQueue;
    TaskDispatcher fallbackQueue;
    /**
     * Most recent non-null error reported by any task in the round, reset in start() and passed to
     * onLoadFinished when both queues drain; it can be set even when other tasks returned ads.
     */
    ErrorInfo lastError;

    public BasicAdLoader(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig roundConfig) {
        this.poolConfig = poolConfig;
        state = State.IDLE;
        primaryQueue = new TaskDispatcher(1, false);
        fallbackQueue = new TaskDispatcher(1, false);

        this.roundConfig = roundConfig;
        pendingSlots = new ArrayList<>();
        stopped = true;
    }

    private void startLoading(Context context, float threshold) {
        // In debug builds a call while stopped fails fast; otherwise the round ends with an error
        // so the caller still gets a finish callback.
        if (stopped) {
            if (Logger.checkDebugBuild()) {
                throw new AssertionError("should not be stopped");
            } else {
                onLoadFinished(AdErrors.create(0, "StopLoad has been called"));
                return;
            }
        }

        // Slots from an earlier round are discarded so the head checks in scheduleSlot only see
        // this round's tasks.
        pendingSlots.clear();

        if (!poolConfig.getParallelList().isEmpty()) {
            // Only the parallel queue gets the configured concurrency; the serial queue keeps
            // running one task at a time.
            primaryQueue.setMaxConcurrent(concurrency);
            enqueueSlots(context, primaryQueue, true, threshold);
        }
        if (!poolConfig.getSerialList().isEmpty()) {
            enqueueSlots(context, fallbackQueue, false, threshold);
        }
        TaskDispatcher dispatcher;
        // The parallel queue is resumed first; the serial queue is resumed later from a task
        // listener, or here when the parallel list produced no tasks.
        if (primaryQueue.countTasks() != 0) {
            dispatcher = primaryQueue;
        } else if (fallbackQueue.countTasks() != 0) {
            dispatcher = fallbackQueue;
        } else {
            // No task passed the threshold, so nothing runs; the failure is posted instead of
            // called directly, so the listener hears it after start() has returned.
            state = State.IDLE;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(AdErrors.create(3));
                }
            });
            return;
        }
        dispatcher.resume();
        state = State.RUNNING;
    }

    /**
     * Removes the slot from pendingSlots and passes its ads, if any, to notifyAdsLoaded; a failed
     * slot is only logged, but its removal lets later slots reach the head.
     */
    private void completeSlot(AdLoadSlot slot) {
        pendingSlots.remove(slot);
        if (slot.ads != null && slot.ads.size() > 0) {
            if (Logger.checkDebugBuild()) {
                Logger.debug("load Ad(" + slot.slotId + ") : " + slot.ads);
            }
            notifyAdsLoaded(slot.ads);
        } else {
            if (Logger.checkDebugBuild()) {
                Logger.debug("load Ad(" + slot.slotId + ") fail : " + slot.error);
            }
        }
    }

    private void scheduleSlot(final AdLoadSlot slot, boolean parallel) {
        int delay = poolConfig.getTempInventoryTime();

        // Hold-back applies only to parallel results with more than one concurrent task and a
        // positive temp inventory time; every other result is completed at once.
        if (parallel && concurrency > 1 && delay > 0) {
            // A head slot or a failed slot never waits. Example with slots A, B, C, concurrency 3
            // and delay 500: B succeeds first and is held 500 ms; if A succeeds before then, A is
            // delivered, then B, whose timer is cancelled.
            if (slot == pendingSlots.get(0) || slot.ads == null) {
                flushCompletedSlots(slot);
            } else {
                slot.delayHandler = new Handler();
                // If the timer fires first, the held slot is delivered ahead of the earlier slots
                // that are still loading.
                slot.delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flushCompletedSlots(slot);
                    }
                }, delay);
                if (Logger.checkDebugBuild()) {
                    Logger.debug("delay tempInventoryTime " + delay + "ms load Ad(" + slot.slotId + ") : " + slot.ads);
                }
            }
        } else {
            completeSlot(slot);
        }
    }

    /**
     * Completes the given slot, then keeps delivering head slots that already have ads, stopping
     * at the first head slot without ads.
     */
    private void flushCompletedSlots(final AdLoadSlot slot) {
        completeSlot(slot);
        while (pendingSlots.size() > 0) {
            final AdLoadSlot first = pendingSlots.get(0);
            if (first.ads != null && first.ads.size() > 0) {
                completeSlot(first);
                if (first.delayHandler != null) {
                    // Clears the delivered slot's hold-back timer so that timer cannot complete
                    // and deliver the same slot a second time.
                    first.delayHandler.removeCallbacksAndMessages(null);
                }

            } else {
                break;
            }
        }
    }

    @Override
    public void stopLoad() {
        Logger.debugTagged(getClass().getName(), "stopLoad");
        // Bidding-tagged tasks are removed first; stopped then blocks startLoading until start()
        // clears it again.
        cancelPendingTasks();
        stopped = true;
        super.stopLoad();
    }

    public void start(final float threshold) {
        // A destroyed loader ignores start(), and so does a running one, since only the IDLE state
        // begins a round.
        if (getState() == State.DESTROYED) {
            return;
        }
        if (getState() == State.IDLE) {
            {
                Map<String, String> params = new HashMap<>();
                params.put("placement_name", placement.getPlacementName());
                params.put("strategy_type", strategyType);
                // Sends a strategy_start event with the placement name and strategy type each time
                // a round begins.
                AdEventReporter.sendRepeatedEvent("strategy_start", params, 1);
            }
            //start loading
            startTime = System.currentTimeMillis();
            hasLoaded = false;
            lastError = null;
            // Concurrency is read from the current pool config at every start, so a config passed
            // to updateConfig applies from the next round.
            concurrency = poolConfig.getParallelCount();
            stopped = false;
            startLoading(AppContext.getContext(), threshold);
        }
    }

    /**
     * enqueue the pool list, stopping at the first network whose cpm is not above {@code threshold}
     *
     * @param context   context
     * @param queue     parallel or serial task queue
     * @param parallel  if true, enqueue parallel list, or enqueue serial list
     * @param threshold the threshold of loading
     */
    protected synchronized void enqueueSlots(Context context, TaskDispatcher queue, final boolean parallel, float threshold) {
        queue.clearWaiting();
        List<AdNetworkConfig> networks = parallel ? poolConfig.getParallelList() : poolConfig.getSerialList();
        for (final AdNetworkConfig config : networks) {
            for (int i = 0; i < config.getInstanceCount(); i++) {
                // The check is inside the instance loop and returns from the whole method, so the
                // first network at or below the threshold ends the list. Example: cpm 5, 3, 1,
                // threshold 2 and two instances each give four tasks, for the networks at 5 and 3
                // only.
                if (config.getCpm() <= threshold) {
                    return;
                }
                final LoadTask task = new LoadTask(context, config);
                final AdLoadSlot slot = new AdLoadSlot(config.getVendorName());
                pendingSlots.add(slot);
                task.setListener(new LoadTask.Listener() {

                    // Keeps a handle on this listener so the delayed replay below can call it
                    // again.
                    LoadTask.Listener self = this;
                    boolean delayed = false;

                    @Override
                    public void onResult(LoadTask task, final List<Ad> ads, final ErrorInfo error) {
                        if (Logger.checkDebugBuild()) {
                            // In debug builds an autoTestNetworkDelay param above zero replays the
                            // result once after that many milliseconds; the delayed flag lets the
                            // replay go through instead of being delayed again.
                            int delayTime = MapValueReader.getInt(config.getParams(), 0, "autoTestNetworkDelay");
                            if (delayTime > 0 && !delayed) {
                                delayed = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        self.onResult(task, ads, error);
                                    }
                                }, delayTime);
                                return;
                            }
                        }
                        if (ads == null || ads.size() == 0) {
                            slot.error = error;
                            scheduleSlot(slot, parallel);
                        } else {
                            // Results that can go to bidding are not stored in the slot; this
                            // listener is passed on with the bidding tasks, and the slot stays
                            // pending.
                            if (canUseForBidding(task)) {
                                insertBiddingTasks(context, task.getDispatcher(), ads, this);
                            } else {
                                slot.ads = ads;
                                scheduleSlot(slot, parallel);
                            }
                        }
                        if (error != null) {
                            lastError = error;
                        }
                        //if all task in primary queue have been executed, resume the fallback queue.
                        if (parallel && primaryQueue.countTasks() == 0 && fallbackQueue.countTasks() != 0) {
                            fallbackQueue.resume();
                        }
                        //if all task in all queue have been executed, end the round.
                        if (fallbackQueue.countTasks() != 0 || primaryQueue.countTasks() != 0) {
                            return;
                        }
                        onLoadFinished(lastError);
                    }
                });
                queue.add(task);
            }
        }
    }

    /**
     * Later reads of poolConfig and roundConfig see the new values, including the temp inventory
     * time that scheduleSlot reads for results still arriving.
     */
    public void updateConfig(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig roundConfig) {
        this.poolConfig = poolConfig;
        this.roundConfig = roundConfig;
    }


    /**
     * Removes only bidding-tagged tasks; the loader returns to IDLE only if both queues are then
     * empty, which lets start() begin a new round.
     */
    public void cancelPendingTasks() {
        Logger.debugTagged("AcdAd-Test", "cleanPendingTask");
        fallbackQueue.removeByTag("bidding");
        primaryQueue.removeByTag("bidding");
        if (fallbackQueue.countTasks() == 0 && primaryQueue.countTasks() == 0) {
            state = State.IDLE;
        }
    }

    @Override
    public State getState() {
        return state;
    }
}
