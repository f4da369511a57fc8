/*
 * Base for placement loading strategies, holding the run state, the listener, the start time and
 * whether any ads arrived. Subclasses call notifyAdsLoaded for each batch of ads and then
 * onLoadFinished once at the end of a run. onLoadFinished sets IDLE, sends one success or failure
 * event if a start time was recorded, and always calls onLoadFailed, even after ads were loaded
 * and with a null error. insertBiddingTasks rebuilds a dispatcher's waiting queue so that ads
 * already won by bidding are queued, as tasks that finish at once, ahead of each waiting task with
 * a lower configured cpm.
 */
package net.vallara.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.BiddingUtils;
import net.vallara.ads.base.analytics.AdEventReporter;
import net.vallara.ads.common.task.Task;
import net.vallara.ads.common.task.TaskDispatcher;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.PlacementConfig;

public abstract class LoadStrategy {
    protected PlacementConfig placement;

    public interface Listener {
        void onAdsLoaded(LoadStrategy strategy, List<Ad> ads);
        void onLoadFailed(LoadStrategy strategy, ErrorInfo errorInfo);
    }

    public enum State {
        RUNNING, IDLE, DESTROYED
    }

    protected State state;
    private Listener listener;
    /**
     * -1 means no run is being timed, or its event has already been sent.
     */
    protected long startTime = -1;
    /**
     * Decides in onLoadFinished between the success and the failure event.
     */
    protected boolean hasLoaded = false;

    public void stopLoad() {
    }

    /**
     * Precondition: ads is not empty (ads.get(0) is read), and every waiting task is a LoadTask,
     * because each one is cast inside the merge loop.
     */
    protected void insertBiddingTasks(Context context, TaskDispatcher dispatcher, List<Ad> ads, LoadTask.Listener listener) {
        // context: Context for building BiddingTask
        // dispatcher: TaskDispatcher to be modified
        // ads: Ads to be cloned
        // listener: Listener to listen on all the BiddingTasks

        Logger.verbose("biddingTest", "Bidding ad loaded, price = " + ads.get(0).getCpm());

        List<Task> currentTasks = dispatcher.getWaitingTasks();

        Logger.verbose("biddingTest", "There are " + currentTasks.size() + " tasks waiting behind.");
        // The queue is emptied first and then refilled in merged order by the loop below.
        dispatcher.clearWaiting();

        List<Ad> sortedAds = new ArrayList<Ad>();
        sortedAds.addAll(ads);

        // 从高到低
        Collections.sort(sortedAds, new Comparator<Ad>() {

            // Orders by descending cpm, so the highest ad is checked first against each waiting
            // task.
            public int compareByCpm(final Ad ad1, final Ad ad2) {
                if (ad1.getCpm() > ad2.getCpm()) {
                    return -1;
                } else if (ad1.getCpm() < ad2.getCpm()) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(Ad o1, Ad o2) {
                return compareByCpm(o1, o2);
            }
        });

        // i points at the next sorted ad that has not been queued yet, so each ad is inserted
        // exactly once.
        int i = 0;
        for (Task task : currentTasks) {
            while (i < sortedAds.size()) {
                LoadTask loadTask = (LoadTask) task;
                Logger.verbose("biddingTest", "Comparing cpm between wating tasks and bidding one. Current task's cpm = " + loadTask.getVendorItem().getCpm());
                // An ad goes ahead of a task only when its cpm is strictly higher, so on a tie the
                // waiting task stays first; with tasks at cpm 5, 3, 1 and ads at 4, 2 the new
                // order is 5, 4, 3, 2, 1.
                if (!(loadTask.getVendorItem().getCpm() < sortedAds.get(i).getCpm())) {
                    break;
                }
                BiddingTask biddingTask = new BiddingTask(context, sortedAds.get(i).getVendorItem(), sortedAds.get(i));
                biddingTask.setListener(listener);

                dispatcher.add(biddingTask);

                i = i + 1;
                Logger.verbose("biddingTest", "Anchor Bidding Task inserted. Index = " + currentTasks.indexOf(task));
            }
            // Each waiting task is re-added in its old relative order, after any ads that beat it.
            dispatcher.add(task);
        }

        // Ads that beat no waiting task, for example all of them when the queue was empty, are
        // appended at the end.
        if (i < sortedAds.size()) {
            for (; i < sortedAds.size(); i++) {
                Logger.verbose("biddingTest", "Anchor Bidding Task inserted at the end.");
                BiddingTask biddingTask = new BiddingTask(context, sortedAds.get(i).getVendorItem(), sortedAds.get(i));
                biddingTask.setListener(listener);
                dispatcher.add(biddingTask);
            }
        }
    }

    /**
     * Can be called more than once per run; each call forwards only that batch of ads.
     */
    protected void notifyAdsLoaded(List<Ad> ads) {
        hasLoaded = true;

        if (this.listener != null) {
            this.listener.onAdsLoaded(this, ads);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setConfig(PlacementConfig placement) {
        this.placement = placement;
    }

    /**
     * The single end-of-run signal; it reports through onLoadFailed whether or not ads were
     * loaded, passing errorInfo as given, which may be null.
     */
    protected void onLoadFinished(ErrorInfo errorInfo) {
        Logger.debugTagged(getClass().getName(), "onAdLoadFinished : " + (errorInfo == null ? null : errorInfo.getMessage()));
        state = State.IDLE;

        // placement must have been set before a timed run ends, since its name is read for the
        // event.
        if (startTime != -1) {
            if (hasLoaded) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("placement_name", placement.getPlacementName());
                map.put("elapsed_time", AdEventReporter.formatCoarse(System.currentTimeMillis() - startTime));
                AdEventReporter.sendRepeatedEvent("strategy_success", map, 1);
            } else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("placement_name", placement.getPlacementName());
                map.put("elapsed_time", AdEventReporter.formatCoarse(System.currentTimeMillis() - startTime));
                // The reason is attached only when there is an error with a non-empty message.
                if (errorInfo != null && !TextUtils.isEmpty(errorInfo.getMessage())) {
                    map.put("reason", errorInfo.getMessage());
                }
                AdEventReporter.sendRepeatedEvent("strategy_failed", map, 1);
            }
            // Resetting here makes a second call within the same run send no further event.
            startTime = -1;
        }

        if (this.listener != null) {
            listener.onLoadFailed(this, errorInfo);
        }
    }

    /**
     * Excludes BiddingTask so that an anchor's own result does not trigger another insertion of
     * the same ad.
     */
    protected boolean canUseForBidding(LoadTask loadTask) {
        return BiddingUtils.isBidding(loadTask.getVendorItem().getBidType()) && !(loadTask instanceof BiddingTask);
    }

    abstract public State getState();
}
