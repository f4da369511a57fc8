/*
 * Loads a requested number of ads for one named placement and hands them to a Listener in one or
 * more batches. startLoad takes whatever the provider already holds, asks the provider for more
 * through requestInitiative when short, and may arm a timer that tops up from the standby pool;
 * loadMore pulls further ads from the provider. Every later batch passes through addAds, which can
 * filter duplicates against ads already handed out, posts the rest to the listener on the loader's
 * Handler and lowers remainingCount. A load ends through scheduleFailure and notifyFailure, where
 * a null error means all ads arrived, and reset then marks the loader finished and cancels its
 * timers and posted callbacks.
 */
package net.vallara.ads.placement;

import android.content.Context;
import android.os.Handler;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.analytics.AdEventReporter;
import net.vallara.ads.common.task.DelayedTimer;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.nativead.NativeAdManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AdLoader
{
    /**
     * Read directly only by reset to cancel the initiative request; all other code goes through
     * getProvider().
     */
    protected AdPlacementController provider;
    protected String placementName;
    protected Listener listener;
    protected Context context;
    /**
     * Set by startLoad and makes any further startLoad call return at once; this class never sets
     * it back to false.
     */
    protected boolean loading;
    /**
     * Set only by reset; once true, loadMore and notifyFailure do nothing, queued runnables skip
     * their work, and batches still to be dispatched are released instead.
     */
    protected boolean finished;
    protected int requestCount; // requested ad count
    /**
     * Load timeout in milliseconds; 0 means no timeout runnable is posted.
     */
    private int timeout = 0;
    /**
     * -1 means no timing; cleared after the first success or failure report, so only that first
     * event gets a real elapsed_time and later ones report "invalid_time".
     */
    private long loadStartTime = -1;

    private Handler handler;
    private DelayedTimer standbyTimer = null;
    /**
     * Requested count minus ads delivered so far; e.g. a request for 5 with 2 already available
     * leaves 3, and reaching 0 or below completes the load.
     */
    private int remainingCount; // remaining count
    /**
     * Ads already handed to the listener, used by isDuplicate as the reference set.
     */
    private CopyOnWriteArrayList<Ad> pendingAds;
    /**
     * Duplicates that came from the provider; given back to it in notifyFailure.
     */
    private CopyOnWriteArrayList<Ad> duplicateAds; // filtered after de-duplicate
    /**
     * Duplicates that came from the standby pool; given back to that pool in notifyFailure.
     */
    private CopyOnWriteArrayList<Ad> fallbackAds; // duplicate ads from standby pool


    public AdLoader(String placementName)
    {
        this.placementName = placementName;
        this.context = AppContext.getContext();
    }


    protected abstract AdPlacementController getProvider();
    /**
     * After this, reset no longer calls cancelInitiative on the provider.
     */
    void detachProvider()
    {
        provider = null;
    }

    protected void startLoad(int adCount, Listener listener)
    {
        if (loading)
        {
            return;
        }

        Map<String, String> valueMap = new HashMap<>();
        valueMap.put("placement_name", placementName);
        // Sent before any validation, so rejected requests are still counted, with adCount as the
        // repeat count.
        AdEventReporter.sendRepeatedEvent("ad_load", valueMap, adCount);

        loadStartTime = System.currentTimeMillis();
        requestCount = adCount;
        loading = true;
        this.listener = listener;

        if (handler == null)
        {
            handler = new Handler();
        }
        // Config seconds become milliseconds, e.g. 10 gives 10000; without a provider the timeout
        // stays 0.
        timeout = getProvider() == null ? 0 : getProvider().getConfig().getLoadTimeoutInSecond() * 1000;
        if (timeout > 0)
        {
            // Fires code 4, reported as failed_load_timeout; reset removes all handler callbacks,
            // so it cannot fire after the load ends.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scheduleFailure(AdErrors.create(4));
                }
            }, timeout);
        }

        if (getProvider() == null)
        {
            // Posted rather than called directly, so the listener hears of the missing placement
            // (code 2) only after startLoad has returned.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AdLoader.this.listener != null)
                    {
                        scheduleFailure(AdErrors.create(2));
                    }
                }
            });
            return;
        }

        // Code 1 is excluded by shouldFallback, so a non-positive count never tries the standby
        // pool.
        if (adCount <= 0)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AdLoader.this.listener != null)
                    {
                        scheduleFailure(AdErrors.create(1));
                    }
                }
            });
            return;
        }

        if (this.listener == null)
        {
            // Debug builds fail hard on a missing listener; release builds end the load with code
            // 1, which reaches no listener but still runs reset.
            if (Logger.checkDebugBuild())
            {
                String msg = "listener is null";
                Logger.debugTagged("AcdAd-Test", msg);
                throw new AssertionError(msg);
            } else
            {
                scheduleFailure(AdErrors.create(1));
            }
            return;
        }

        List<Ad> ads = getProvider().fetchAds(adCount, true, placementName);
        // Seeds the handed-out set with the first batch, so later batches are checked against it;
        // the first batch itself is not filtered.
        if (ads != null && isDeDuplicateEnabled())
        {
            pendingAds = new CopyOnWriteArrayList<>(ads);
        }
        if (ads != null && ads.size() != 0)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AdLoader.this.listener != null)
                    {
                        AdLoader.this.listener.onAdsLoaded(AdLoader.this, ads);
                        String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventReporter.formatFine(System.currentTimeMillis() - loadStartTime);
                        Map<String, String> valueMap = new HashMap<>();
                        valueMap.put("placement_name", placementName);
                        valueMap.put("elapsed_time", elapsedTime);
                        AdEventReporter.sendRepeatedEvent("ad_load_success", valueMap, ads.size());

                        loadStartTime = -1;

                        // every requested ad was already available
                        if (ads.size() == adCount)
                        {
                            scheduleFailure(null);
                        }
                    }
                }
            });
        }

        // Computed synchronously, before the posted delivery runs, so the initiative request and
        // the standby timer both see the shortfall.
        remainingCount = adCount;
        if (ads != null)
        {
            remainingCount -= ads.size();
        }
        if (remainingCount > 0)
        {
            getProvider().requestInitiative(context, this);
        }

        // after the configured delay, fill the remaining count from the standby pool
        if (getProvider().getConfig().getStandby().isEnabled() && NativeAdManager.getInstance().getStandbyAd() != null)
        {
            standbyTimer = new DelayedTimer();
            standbyTimer.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked when the timer fires, since earlier batches may already have met the
                    // request or reset may have run.
                    if (!finished && remainingCount > 0)
                    {
                        List<Ad> ads = NativeAdManager.getInstance().getStandbyAd().fetchAds(remainingCount, false, placementName);
                        addAds(ads, true);
                    }
                }
            }, getProvider().getHandler(), getProvider().getConfig().getStandby().getDelaySeconds() * 1000);
        }
    }

    /**
     * A null error signals completion. For other errors that shouldFallback accepts, with standby
     * enabled, the remaining count is first filled from the standby pool on the provider's
     * handler, and the original error is delivered only if a shortfall remains.
     */
    void scheduleFailure(final ErrorInfo error)
    {
        // Direct path: completion, no provider, standby disabled, or an error class that must not
        // fall back.
        if (getProvider() == null || !getProvider().getConfig().getStandby().isEnabled() || !shouldFallback(error))
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!finished)
                    {
                        notifyFailure(error);
                    }
                }
            });
            return;
        }

        getProvider().getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!finished && remainingCount > 0)
                {
                    List<Ad> ads = NativeAdManager.getInstance().getStandbyAd().fetchAds(remainingCount, false, placementName);
                    if (addAds(ads, true) <= 0) // all ads is loaded, handled in addAds()
                        return;

                    // E.g. 3 still needed and the standby pool gives 1: remainingCount drops to 2
                    // and the original error is posted.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!finished)
                            {
                                notifyFailure(error);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronized so concurrent batches cannot interleave their remainingCount updates; returns
     * the remaining shortfall, or 0 once finished.
     */
    protected synchronized int loadMore()
    {
        if (finished)
        {
            return 0;
        }

        List<Ad> ads = getProvider().fetchAds(remainingCount, true, placementName);
        return addAds(ads, false);
    }

    protected void notifyFailure(ErrorInfo error)
    {
        if (finished)
        {
            return;
        }

        // Without a listener no pools get their duplicates back and no event is sent, but reset
        // below still ends the load.
        if (listener != null)
        {
            if (pendingAds != null)
            {
                pendingAds.clear();
            }
            if (duplicateAds != null && duplicateAds.size() > 0)
            {
                getProvider().addAds(duplicateAds);
                duplicateAds.clear();
            }
            if (fallbackAds != null && fallbackAds.size() > 0 && NativeAdManager.getInstance().getStandbyAd() != null)
            {
                NativeAdManager.getInstance().getStandbyAd().addAds(fallbackAds);
                fallbackAds.clear();
            }

            listener.onAdsFailed(this, error);

            if (error != null)
            {
                String reason = "failed_adapeter_request_failed";
                // Codes 4, 2 and 3 get specific reasons; any other code keeps the generic default.
                switch (error.getCode())
                {
                    case 4:
                        reason = "failed_load_timeout";
                        break;

                    case 2:
                        reason = "failed_placement_not_found";
                        break;

                    case 3:
                        reason = "failed_invalid_pool_config";
                        break;

                    default:
                        break;
                }

                String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventReporter.formatFine(System.currentTimeMillis() - loadStartTime);
                int placementCount;
                String providerPlacementName;
                Map<String, String> valueMap = new HashMap<>();
                // With a provider config the event counts only the unfilled shortfall and uses the
                // config's placement name; otherwise it counts the whole request.
                if (getProvider() == null || getProvider().getConfig() == null)
                {
                    placementCount = requestCount;
                    providerPlacementName = placementName;
                } else
                {
                    placementCount = remainingCount;
                    providerPlacementName = getProvider().getConfig().getPlacementName();
                }
                valueMap.put("placement_name", providerPlacementName);
                valueMap.put("reason", reason);
                valueMap.put("elapsed_time", elapsedTime);
                AdEventReporter.sendRepeatedEvent("ad_load_failed", valueMap, placementCount);

                loadStartTime = -1;
            }
        }

        reset();
    }

    /**
     * Modifies the given list in place by removing duplicates, so callers must pass a list that
     * supports Iterator.remove. Returns the shortfall; e.g. 3 needed and a batch of 4 with one
     * duplicate dispatches 3 and returns 0.
     */
    private int addAds(List<Ad> ads, boolean fromStandby)
    {
        if (ads != null && ads.size() != 0)
        {
            if (isDeDuplicateEnabled()) // de-duplicate
            {
                if (pendingAds == null)
                {
                    pendingAds = new CopyOnWriteArrayList<>();
                } // may be cleared after loaded all ads

                if (duplicateAds == null)
                {
                    duplicateAds = new CopyOnWriteArrayList<>();
                }

                if (fallbackAds == null)
                {
                    fallbackAds = new CopyOnWriteArrayList<>();
                }

                for (Iterator<Ad> it = ads.iterator(); it.hasNext(); )
                {
                    Ad ad = it.next();
                    CopyOnWriteArrayList<Ad> adDisposer;
                    // Unique ads join pendingAds during the loop, so a second copy within the same
                    // batch is also caught.
                    if (isDuplicate(ad))
                    {
                        it.remove();
                        adDisposer = fromStandby ? fallbackAds : duplicateAds;

                        if (Logger.checkDebugBuild())
                        {
                            Logger.debug("Duplicate ad {" + ad.getIdentity() + "}");
                        }
                    } else
                    {
                        adDisposer = pendingAds;
                    }

                    adDisposer.add(ad);
                }
            }

            if (ads.size() != 0)
            {
                dispatchAds(ads);

                String elapsedTime = loadStartTime == -1 ? "invalid_time" : AdEventReporter.formatFine(System.currentTimeMillis() - loadStartTime);
                Map<String, String> valueMap = new HashMap<>();
                valueMap.put("placement_name", placementName);
                valueMap.put("elapsed_time", elapsedTime);
                AdEventReporter.sendRepeatedEvent("ad_load_success", valueMap, ads.size());

                loadStartTime = -1;

                remainingCount -= ads.size();
            }
        }

        // Runs even for a null or empty batch, so a shortfall already at zero still completes the
        // load.
        if (remainingCount <= 0)
        {
            scheduleFailure(null);
        }
        return remainingCount;
    }

    private boolean isDeDuplicateEnabled()
    {
        // False without a provider, so de-duplication needs a provider config.
        return getProvider() != null ? getProvider().getConfig().isLoaderDeDuplicate() : false;
    }

    private boolean isDuplicate(Ad ad)
    {
        return NetworkUtils.containsAd(pendingAds, ad);
    }

    private void dispatchAds(final List<Ad> ads)
    {
        // finished is checked again when the runnable runs, because reset may happen between
        // posting and running; ads not delivered are released.
        if (finished || handler == null)
        {
            releaseAds(ads);
        } else
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null && !finished)
                    {
                        listener.onAdsLoaded(AdLoader.this, ads);
                    } else
                    {
                        releaseAds(ads);
                    }
                }
            });
        }
    }

    private void releaseAds(List<Ad> ads)
    {
        // Also empties the list, so the caller's list must be mutable.
        if (ads != null)
        {
            for (Iterator<Ad> it = ads.iterator(); it.hasNext(); )
            {
                Ad ad = it.next();
                ad.release();
                it.remove();
            }
        }
    }


    private boolean shouldFallback(ErrorInfo error)
    {
        // Only a non-null error other than codes 1, 2 and 4 falls back, and only when a standby
        // pool exists; timeouts, missing placements and the code used for bad counts or a null
        // listener never do.
        return error != null
                && error.getCode() != 2
                && error.getCode() != 4
                && error.getCode() != 1
                && NativeAdManager.getInstance().getStandbyAd() != null;
    }


    /**
     * Setting finished makes any queued runnable that checks it do nothing; runnables already
     * posted on the provider's handler are not removed, only those on this loader's handler.
     */
    private void reset()
    {
        if (standbyTimer != null)
        {
            standbyTimer.cancel();
            standbyTimer = null;
        }

        listener = null;
        finished = true;

        if (provider != null)
        {
            provider.cancelInitiative(this);
        }

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * onAdsLoaded may be called once per batch; onAdsFailed is called at most once and ends the
     * load, with a null error when every requested ad was delivered.
     */
    public interface Listener
    {
        void onAdsLoaded(AdLoader loader, List<Ad> ads);

        void onAdsFailed(AdLoader loader, ErrorInfo error);
    }
}
