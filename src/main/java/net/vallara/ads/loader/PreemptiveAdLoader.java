/*
 * Loads an ad pool in repeated rounds. start() resets state and calls startRound, which counts the
 * round, rebuilds the parallel (primaryQueue) and serial (fallbackQueue) queues through
 * enqueueSlots and resumes the parallel one first. Task listeners store results in
 * PreemptiveLoadSlot entries and route them through scheduleSlot and flushCompletedSlots, which
 * pass ads to notifyAdsLoaded in enqueue order when parallel hold-back is active. When both queues
 * drain, onRoundFinished either schedules the next round on a DelayedTimer or ends loading with
 * onLoadFinished(lastError). stopLoad sets stopped and cancels any pending timer.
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
import net.vallara.ads.common.task.DelayedTimer;
import net.vallara.ads.common.task.TaskDispatcher;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapValueReader;
import net.vallara.ads.placement.PlacementConfig;

/**
 * Loads the pool in rounds: when a round ends, a new round is started after the configured
 * delay, as long as the round limit is not reached and loading has not been stopped.
 */
public class PreemptiveAdLoader extends LoadStrategy {
    private PlacementConfig.PoolConfig poolConfig;
    private PlacementConfig.LoadStrategyConfig roundConfig;

    /**
     * Slots of the current round in enqueue order; the head is the earliest slot not yet delivered
     * or dropped.
     */
    private List<PreemptiveLoadSlot> pendingSlots;

    /**
     * Parallel task limit taken from getParallelCount() in start(); above 1 it enables the
     * hold-back in scheduleSlot.
     */
    private int concurrency;
    /**
     * True from construction and after stopLoad; start() clears it, and onRoundFinished reads it
     * to decide whether another round may follow.
     */
    private boolean stopped;
    /**
     * Number of rounds started since start(); startRound increments it before enqueuing, so it is
     * 1 during the first round.
     */
    private int roundIndex;

    /**
     * One task's outcome: ads on success, error on failure, and delayHandler while a held-back
     * result waits.
     */
    class PreemptiveLoadSlot {
        String slotId;
        List<Ad> ads;
        ErrorInfo error;
        Handler delayHandler;

        public PreemptiveLoadSlot(String slotId) {
            this.slotId = slotId;
        }
    }

    TaskDispatcher primaryQueue;
    TaskDispatcher fallbackQueue;
    /**
     * At most one pending round start; set in startDelayedRound and cleared when it fires, in
     * stopLoad or in start().
     */
    private DelayedTimer delayTimer;
    /**
     * Latest non-null task error, kept across rounds until start() resets it, and passed to
     * onLoadFinished when loading ends.
     */
    ErrorInfo lastError;

    public PreemptiveAdLoader(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig roundConfig) {
        this.poolConfig = poolConfig;
        state = State.IDLE;
        primaryQueue = new TaskDispatcher(1, false);
        fallbackQueue = new TaskDispatcher(1, false);
        this.roundConfig = roundConfig;

        pendingSlots = new ArrayList<>();
        stopped = true;
    }

    private void startRound(Context context) {
        // In debug builds starting a round while stopped fails fast; otherwise loading ends with
        // an error so the caller still gets a callback.
        if (stopped) {
            if (Logger.checkDebugBuild()) {
                throw new AssertionError("should not be stopped");
            } else {
                onLoadFinished(AdErrors.create(0, "StopLoad has been called"));
                return;
            }
        }
        // Counted before the empty-pool check, so a round that produces no tasks still counts.
        roundIndex++;

        // Discards slots from the previous round so head checks only see this round's tasks.
        pendingSlots.clear();

        if (!poolConfig.getParallelList().isEmpty()) {
            primaryQueue.setMaxConcurrent(concurrency);
            enqueueSlots(context, primaryQueue, true);
        }
        if (!poolConfig.getSerialList().isEmpty()) {
            enqueueSlots(context, fallbackQueue, false);
        }
        TaskDispatcher dispatcher;
        // The parallel queue runs first; the serial queue is resumed later from a parallel task's
        // listener, or here when the parallel list produced no tasks.
        if (primaryQueue.countTasks() != 0) {
            dispatcher = primaryQueue;
        } else if (fallbackQueue.countTasks() != 0) {
            dispatcher = fallbackQueue;
        } else {
            // Nothing to load; the failure is posted so the listener hears it after the current
            // call returns, and loading ends instead of reaching onRoundFinished.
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
     * No cpm threshold applies: every instance of every network in the list gets a task and a
     * slot. Example: networks with 2 and 1 instances give three tasks and three slots.
     */
    private synchronized void enqueueSlots(Context context, TaskDispatcher queue, final boolean parallel) {
        // Drops tasks still waiting in this queue before the new ones are added.
        queue.clearWaiting();
        List<AdNetworkConfig> networks = parallel ? poolConfig.getParallelList() : poolConfig.getSerialList();
        for (final AdNetworkConfig config : networks) {
            for (int i = 0; i < config.getInstanceCount(); i++) {
                final LoadTask task = new LoadTask(context, config);
                final PreemptiveLoadSlot slot = new PreemptiveLoadSlot(config.getVendorName());
                pendingSlots.add(slot);
                task.setListener(new LoadTask.Listener() {

                    // Handle on this listener so the delayed replay can call it again.
                    LoadTask.Listener self = this;
                    boolean delayed = false;

                    @Override
                    public void onResult(LoadTask task, final List<Ad> ads, final ErrorInfo error) {
                        if (Logger.checkDebugBuild()) {
                            // In debug builds an autoTestNetworkDelay param above zero replays the
                            // result once after that many milliseconds; the delayed flag lets the
                            // replay pass through.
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
                        // A round whose queues are both empty goes to onRoundFinished, which
                        // decides between another round and ending.
                        onRoundFinished(context);
                    }
                });
                queue.add(task);
            }
        }
    }

    /**
     * Removes the slot and passes its ads, if any, to notifyAdsLoaded; a failed slot is only
     * logged, but its removal lets later slots reach the head.
     */
    private void completeSlot(PreemptiveLoadSlot slot) {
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

    private void scheduleSlot(final PreemptiveLoadSlot slot, boolean parallel) {
        int delay = poolConfig.getTempInventoryTime();

        // Hold-back needs a parallel result, more than one concurrent task and a positive temp
        // inventory time; other results are completed at once.
        if (parallel && concurrency > 1 && delay > 0) {
            // A head slot or a failed slot never waits. Example with slots A, B, C, concurrency 3
            // and delay 500: B succeeds first and is held; if A succeeds within 500 ms, A then B
            // are delivered and B's timer is cancelled.
            if (slot == pendingSlots.get(0) || slot.ads == null) {
                flushCompletedSlots(slot);
            } else {
                slot.delayHandler = new Handler();
                // If the timer fires first, the held slot is delivered ahead of earlier slots that
                // are still loading.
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
     * Completes the given slot, then delivers head slots that already have ads until the head slot
     * has none.
     */
    private void flushCompletedSlots(final PreemptiveLoadSlot slot) {
        completeSlot(slot);
        while (pendingSlots.size() > 0) {
            final PreemptiveLoadSlot first = pendingSlots.get(0);
            if (first.ads != null && first.ads.size() > 0) {
                completeSlot(first);
                if (first.delayHandler != null) {
                    // Clears the delivered slot's timer so it cannot complete and deliver the slot
                    // again.
                    first.delayHandler.removeCallbacksAndMessages(null);
                }

            } else {
                break;
            }
        }
    }

    private void startDelayedRound(final Context context) {
        // Only one delayed round may be pending: debug builds fail fast, release builds cancel the
        // older timer first.
        if (delayTimer != null) {
            if (Logger.checkDebugBuild()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            } else {
                delayTimer.cancel();
            }
        }

        delayTimer = new DelayedTimer();
        delayTimer.schedule(new Runnable() {
            @Override
            public void run() {
                startRound(context);
                // delayTimer is cleared only after startRound returns.
                delayTimer = null;
            }
        }, roundConfig.getLoadCount() * 1000);
    }

    final void onRoundFinished(Context context) {
        if (Logger.checkDebugBuild()) {
            Logger.debugTagged("AcdAd-Test", "adLoadFinish : " + lastError);
        }
        // Another round follows while the load limit exceeds the rounds finished before this one
        // and loading was not stopped. Example with limit 2: after round 1 (2 > 0) and round 2 (2
        // > 1) a round is scheduled; after round 3 (2 > 2 fails) loading ends, so limit + 1 rounds
        // run. A null roundConfig ends after one round.
        if (roundConfig != null && roundConfig.getLoadLimit() > roundIndex - 1 && !stopped) {
            //mark Load End, start delay round
            startDelayedRound(context);
            return;
        }
        onLoadFinished(lastError);
    }

    @Override
    public void stopLoad() {
        Logger.debugTagged(getClass().getName(), "stopLoad");
        // Bidding tasks are removed and stopped is set before the timer is cancelled, so no
        // further round can be scheduled or started.
        cancelPendingTasks();
        stopped = true;
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
        super.stopLoad();
    }

    /**
     * Reported in the strategy_start event; set through setStrategyType.
     */
    private String strategyType;

    public void start(Context context) {
        // A destroyed loader ignores start(), and a running one does too, since only IDLE begins
        // loading.
        if (getState() == State.DESTROYED) {
            return;
        }
        if (getState() == State.IDLE) {
            {
                Map<String, String> params = new HashMap<>();
                params.put("placement_name", placement.getPlacementName());
                params.put("strategy_type", strategyType);
                AdEventReporter.sendRepeatedEvent("strategy_start", params, 1);
            }
            //start loading
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer = null;
            }
            startTime = System.currentTimeMillis();
            hasLoaded = false;
            lastError = null;
            concurrency = poolConfig.getParallelCount();
            // Restarts the round count, so the load limit applies anew to each start().
            roundIndex = 0;
            stopped = false;
            startRound(context);
        }
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    /**
     * Later rounds build their tasks from the new pool config, and onRoundFinished and
     * startDelayedRound read the new round config.
     */
    public void updateConfig(PlacementConfig.PoolConfig poolConfig, PlacementConfig.LoadStrategyConfig roundConfig) {
        this.poolConfig = poolConfig;
        this.roundConfig = roundConfig;
    }


    /**
     * Removes only bidding-tagged tasks; the loader returns to IDLE only if both queues are then
     * empty.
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
