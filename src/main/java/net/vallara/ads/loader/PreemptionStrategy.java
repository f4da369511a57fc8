/*
 * Loads a placement in repeated rounds, each queuing a LoadTask for every pool config whose cpm is
 * above a floor given by the caller. startLoad from IDLE records the start and, if the pool's top
 * cpm is above the floor, sets RUNNING and schedules the first round after the start delay;
 * otherwise it posts the finish. Inside a round, an ad from a bidding config gets anchor tasks
 * inserted into the waiting queue, while any other ad drops the waiting tasks. When the dispatcher
 * empties, the round's ads are reported, and another round is scheduled after the gap while
 * retries remain, the best loaded cpm is below the pool's top and stopLoad has not been called.
 * Otherwise the run ends through onLoadFinished with the last error seen.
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
import net.vallara.ads.placement.PlacementConfig;

public class PreemptionStrategy extends LoadStrategy {
    /**
     * Starts true and is cleared only in startLoad; startRound refuses to run while it is set.
     */
    private boolean stopped;
    private Context context;
    private PlacementConfig.PoolConfig poolConfig;
    private PlacementConfig.PreemptionConfig preemptionConfig;

    private TaskDispatcher dispatcher;

    /**
     * Reset in startLoad and incremented by each round that has a pool, then compared with
     * getMaxRetryNumber.
     */
    private int roundCount;
    /**
     * Floor: only configs with a strictly higher cpm are loaded. startLoad may raise it while a
     * run is active.
     */
    private float maxCpm;

    /**
     * Non-null only while a round is waiting to start; startLoad reads this to tell the gap
     * between rounds from a running round.
     */
    private DelayedTimer delayTimer;

    /**
     * Keeps the most recent error from any task in any round, for the final onLoadFinished.
     */
    private ErrorInfo lastError;

    public PreemptionStrategy(Context context, PlacementConfig.PoolConfig poolConfig, PlacementConfig.PreemptionConfig preemptionConfig) {
        super();
        this.context = context;
        dispatcher = new TaskDispatcher(1);

        this.poolConfig = poolConfig;
        this.preemptionConfig = preemptionConfig;

        state = State.IDLE;
        stopped = true;
    }

    /**
     * delay is in milliseconds; callers convert from seconds by multiplying by 1000.
     */
    private void delayStartRound(int delay) {
        // Release builds cancel an existing timer so that only one round is ever pending.
        if (delayTimer != null) {
            // THIS SHOULD NOT HAPPEN
            if (Logger.checkDebugBuild()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            }
            delayTimer.cancel();
        }

        Logger.debugTagged(getClass().getName(), "delyStartPreemptionRound in " + delay + "ms");
        delayTimer = new DelayedTimer();
        delayTimer.schedule(new Runnable() {
            @Override
            public void run() {
                startRound();
                // Cleared only after startRound returns, so it remains non-null while that round
                // is being set up.
                delayTimer = null;
            }
        }, delay);
    }

    // Get Max Cpm From Configuration, Regardless of the Current State
    private float getPoolMaxCpm() {
        if (poolConfig != null) {
            List<AdNetworkConfig> configList = poolConfig.getParallelList();
            if (configList == null || configList.size() <= 0) {
                // Try Serial List
                configList = poolConfig.getSerialList();
                if (configList == null || configList.size() <= 0) {
                    return 0.0f;
                }
            }
            // Assumes the first entry holds the highest cpm; the parallel list is used, or the
            // serial list when the parallel one is null or empty, and 0 is returned when both are.
            return configList.get(0).getCpm();
        }
        return 0.0f;
    }

    /**
     * Returns 0 for null or empty lists; for ads at 1.5 and 3.0 it returns 3.0.
     */
    private float getMaxCpm(List<Ad> ads) {
        if (ads == null) {
            return 0.0f;
        }

        float maxCPMLoaded = 0.0f;
        for (Ad ad : ads) {
            maxCPMLoaded = Math.max(ad.getCpm(), maxCPMLoaded);
        }
        return maxCPMLoaded;
    }

    private void onRoundFinished(List<Ad> ads) {
        Logger.debugTagged(getClass().getName(), "onRoundFinished");
        if (ads != null && ads.size() > 0) {
            notifyAdsLoaded(ads);
        }

        // Example: with a retry limit of 3, round 1 done, a best loaded cpm of 2.0 and a pool top
        // of 5.0, the next round starts after the gap; a loaded cpm of 5.0 ends the run.
        if (roundCount < preemptionConfig.getMaxRetryNumber() && getMaxCpm(ads) < getPoolMaxCpm() && !stopped) {
            delayStartRound(preemptionConfig.getRoundGapInSecond() * 1000);
        } else {
            onLoadFinished(lastError);
        }
    }

    private void startRound() {
        // status and preemption config check
        if (!preemptionConfig.isEnable()) {
            Logger.debugTagged(getClass().getName(), "PreemptionConfig is null or is disabled");
            onLoadFinished(AdErrors.create(0, "PreemptionConfig is null or is disabled"));
            return;
        }

        // startLoad clears stopped before any round is scheduled, and stopLoad cancels the pending
        // timer.
        if (stopped) {
            // THIS SHOULD NOT HAPPEN
            if (Logger.checkDebugBuild()) {
                throw new AssertionError("should not be stopped");
            }
            onLoadFinished(AdErrors.create(0, "StopLoad has been called"));
            return;
        }

        // loadTask list init
        List<AdNetworkConfig> allConfigs = new ArrayList<AdNetworkConfig>();
        if (poolConfig != null) {
            // Rounds are only counted when a pool exists, so a missing pool does not use up
            // retries.
            roundCount += 1;
            Logger.debugTagged(getClass().getName(), "Start one round : " + roundCount);

            if (poolConfig.getParallelList() != null) {
                allConfigs.addAll(poolConfig.getParallelList());
            }

            if (poolConfig.getSerialList() != null) {
                allConfigs.addAll(poolConfig.getSerialList());
            }

            for (final AdNetworkConfig config : allConfigs) {
                // Strict comparison: with a floor of 2.0, a config at exactly 2.0 is skipped.
                if (config.getCpm() > maxCpm) {
                    LoadTask task = new LoadTask(context, config);
                    task.setListener(new LoadTask.Listener() {
                        @Override
                        public void onResult(LoadTask task, List<Ad> ads, ErrorInfo errorInfo) {
                            if (errorInfo != null) {
                                lastError = errorInfo;
                            }

                            // A bidding result keeps the waiting tasks but places anchors for its
                            // ads; any other result, including an anchor's, drops the waiting
                            // tasks so the round ends with this result.
                            if (ads != null && ads.size() != 0) {
                                // 调整等待队列中的任务，将新产生的bidding任务放在正确的位置上
                                if (canUseForBidding(task)) {
                                    // Passing this listener lets the anchor tasks report into the
                                    // same callback and so close the round.
                                    insertBiddingTasks(context, dispatcher, ads, this);
                                } else {
                                    dispatcher.clearWaiting();
                                }

                                if (Logger.checkDebugBuild() && !canUseForBidding(task) && (dispatcher.countTasks() != 0)) {
                                    throw new AssertionError("Dispatcher should be empty now");
                                }
                            }

                            if (dispatcher.countTasks() == 0) {
                                // 若成功，则 ads 不为 null，若失败，则为 null
                                // 若失败，在这一轮中传入的 errorInfo 不作记录. 调用该函数前, lastError 值已经被更新
                                onRoundFinished(ads);
                            }
                        }
                    });
                    dispatcher.add(task);
                }
            }
            // Reached when every config is at or below the floor.
            if (dispatcher.countTasks() == 0) {
                Logger.debugTagged(getClass().getName(), "No load task started");
                state = State.IDLE;
                // Report through the handler instead of synchronously
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinished(AdErrors.create(3));
                    }
                });
            }
        } else {
            Logger.debugTagged(getClass().getName(), "PoolConfig is null");
            onLoadFinished(AdErrors.create(3));
        }
    }

    @Override
    public void stopLoad() {
        Logger.debugTagged(getClass().getName(), "stopLoad");
        // All Bidding tasks should be canceled immediately
        dispatcher.removeByTag("bidding");
        this.stopped = true;

        // Stop the delay start task
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }

        // With tasks still in flight the state stays RUNNING until their last result calls
        // onLoadFinished.
        if (dispatcher.countTasks() == 0) {
            state = State.IDLE;
        }

        super.stopLoad();
    }

    public void startLoad(float maxCPMInPool) {
        Logger.debugTagged(getClass().getName(), "startLoad is called with maxCPMInPool = " + maxCPMInPool);
        if (getState() == State.DESTROYED) {
            return;
        }

        // Only an idle strategy begins a new run; a RUNNING one only takes the new floor.
        if (this.getState() == State.IDLE) { // IDLE state
            // THIS SHOULD NOT HAPPEN
            if (Logger.checkDebugBuild()) {
                if (dispatcher.countTasks() != 0) {
                    throw new AssertionError("Dispatcher should be empty when status is Idle");
                }
                if (delayTimer != null) {
                    throw new AssertionError("DelayStartRoundTimer when status is Idle");
                }
            }

            Map<String, String> map = new HashMap<String, String>();
            // placement comes from the inherited setConfig(PlacementConfig), which must be called
            // before this.
            map.put("placement_name", placement.getPlacementName());
            map.put("strategy_type", "preemption");
            AdEventReporter.sendRepeatedEvent("strategy_start", map, 1);
            // Starting the timer means the finish of this run sends exactly one success or failure
            // event.
            startTime = System.currentTimeMillis();
            hasLoaded = false;

            roundCount = 0;
            stopped = false;

            maxCpm = maxCPMInPool;

            if (preemptionConfig.isEnable()) {
                // Example: with a floor of 2.0 and a pool top of 5.0 the strategy runs; with a
                // floor of 5.0 it finishes with a null error, which, with no ads loaded, sends
                // strategy_failed without a reason.
                if (getPoolMaxCpm() > maxCpm) {
                    state = State.RUNNING;
                    delayStartRound(preemptionConfig.getStartDelayInSecond() * 1000);
                } else {
                    // Posted rather than called directly, so the listener is never called back
                    // from inside startLoad; state stays IDLE.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFinished(null);
                        }
                    });
                }
            } else {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinished(AdErrors.create(0, "PreemptionConfig is null or is disabled"));
                    }
                });
            }
        } else { // RUNNING state
            // While waiting between rounds, the new floor simply applies to the next round.
            if (delayTimer != null) {
                if (Logger.checkDebugBuild() && (dispatcher.countTasks() != 0)) {
                    /*
                     * THIS SHOULD NOT HAPPEN
                     * Dispatcher SHOULD be empty when it is in delayStartRound state
                     */
                    throw new AssertionError("Dispatcher should be empty when delaying start round");
                }
            } else {
                if (maxCPMInPool > maxCpm) {
                    /*
                     * THIS SHOULD NOT HAPPEN
                     * newMinCPM > maxCpm 的任务，应该在最初的一轮中就被加入，而不应该在这一轮中
                     */
                    if (dispatcher.countTasks() != 0) {
                        Logger.errorTagged(getClass().getName(), "new minCPM > currentMaxCPMInPool, this should not happen");
                    }
                }
            }
            // Tasks already queued are not re-filtered; the floor only affects rounds that start
            // later.
            maxCpm = maxCPMInPool;
        }
    }

    /**
     * Separate from the inherited setConfig(PlacementConfig), which sets the placement used for
     * event names.
     */
    public void setConfig(PlacementConfig.PoolConfig poolConfig, PlacementConfig.PreemptionConfig preemptionConfig) {
        this.poolConfig = poolConfig;
        this.preemptionConfig = preemptionConfig;
    }

    @Override
    public State getState() {
        return state;
    }
}
