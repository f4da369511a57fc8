package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.ErrorInfo;

/**
 * Manages a network SDK that holds one ad per key for the whole app (such as a rewarded video):
 * loads of a key wait their turn, and the shown ad hears its display, click, reward and close.
 */
public abstract class SharedAdManager {

    /**
     * An ad of the shared SDK.
     */
    public interface ManagedAd {
        void onDisplayed();

        void onClick();

        void onClosed();

        void close();
    }

    /**
     * An adapter that loads through the shared SDK: it makes the ad once the SDK has one.
     */
    public interface AdLoader {
        ManagedAd createAd(AdNetworkConfig config);
    }

    protected Handler handler;
    private Handler callerHandler;
    private boolean initialized;
    /**
     * For each key, the loaders waiting their turn. The head of the queue is the one the SDK is
     * loading.
     */
    private final Map<String, LinkedList<AdLoader>> loads = new HashMap<>();
    /**
     * For each key, the ad made by the last finished load. Only this ad is destroyed on release.
     */
    private final Map<String, ManagedAd> currentAds = new HashMap<>();
    /**
     * For each key, the ad being shown. Display, click, reward and close events go to it.
     */
    private final Map<String, ManagedAd> shownAds = new HashMap<>();

    protected abstract void initialize(Application application, Handler handler, Runnable completeHandler);

    protected abstract void loadAd(String adKey, AdLoader loader);

    protected abstract void showAd(String adKey, ManagedAd ad);

    protected abstract void destroyAd(String adKey, ManagedAd ad);

    protected abstract void cancelLoadAd(String adKey, AdLoader loader);

    /**
     * The handlers are replaced on every call. Once initialized, later calls complete at once
     * without initializing the SDK again.
     */
    public synchronized void init(Application application, Handler handler, Handler callerHandler, Runnable completeHandler) {
        this.handler = handler;
        this.callerHandler = callerHandler;
        if (initialized) {
            onInitSucceeded(handler, completeHandler);
            return;
        }
        initialize(application, handler, completeHandler);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Subclasses call this, or onInitFailed, when the SDK is done. completeHandler runs on
     * callerHandler.
     */
    protected synchronized void onInitSucceeded(Handler handler, Runnable completeHandler) {
        initialized = true;
        complete(completeHandler);
    }

    /**
     * initialized stays false, so the next init tries the SDK again.
     */
    protected synchronized void onInitFailed(Handler handler, Runnable completeHandler) {
        complete(completeHandler);
    }

    private void complete(Runnable completeHandler) {
        if (completeHandler != null) {
            callerHandler.post(completeHandler);
        }
    }

    /**
     * Loads of one key run one at a time, in the order they arrive.
     */
    public synchronized void load(String adKey, AdLoader loader) {
        LinkedList<AdLoader> queue = loads.get(adKey);
        if (queue == null) {
            queue = new LinkedList<>();
            loads.put(adKey, queue);
        }
        queue.add(loader);
        // Only the head of the queue loads. Later loaders are started by finishLoad.
        if (queue.size() == 1) {
            loadAd(adKey, loader);
        }
    }

    public synchronized void cancelLoad(String adKey, AdLoader loader) {
        LinkedList<AdLoader> queue = loads.get(adKey);
        // Cancelling the loader in flight cancels it in the SDK and starts the next one. A waiting
        // loader is just taken out of the queue.
        if (queue != null && !queue.isEmpty() && queue.getFirst() == loader) {
            cancelLoadAd(adKey, loader);
            finishLoad(adKey);
        } else if (queue != null) {
            queue.remove(loader);
        }
    }

    /**
     * Removes the head and starts the next loader. Returns the removed head, or null for a missing
     * or empty queue. Callers hold the lock.
     */
    private AdLoader finishLoad(String adKey) {
        LinkedList<AdLoader> queue = loads.get(adKey);
        AdLoader loader = queue == null || queue.isEmpty() ? null : queue.removeFirst();
        if (queue != null && !queue.isEmpty()) {
            loadAd(adKey, queue.getFirst());
        }
        return loader;
    }

    protected synchronized void notifyLoaded(String adKey) {
        AdLoader loader = finishLoad(adKey);
        // The loader's config is needed to make the ad, so only an AdAdapter gets one.
        if (loader instanceof AdAdapter) {
            AdAdapter adapter = (AdAdapter) loader;
            ManagedAd ad = loader.createAd(adapter.config);
            currentAds.put(adKey, ad);
            List<Ad> ads = new ArrayList<>();
            // The ad from createAd is expected to be an Ad, or this cast throws.
            ads.add((Ad) ad);
            adapter.notifyAdLoaded(ads);
        }
    }

    protected synchronized void notifyLoadFailed(String adKey, ErrorInfo error) {
        AdLoader loader = finishLoad(adKey);
        if (loader instanceof AdAdapter) {
            ((AdAdapter) loader).notifyAdLoadFailed(error);
        }
    }

    public synchronized void show(String adKey, ManagedAd ad) {
        shownAds.put(adKey, ad);
        showAd(adKey, ad);
    }

    /**
     * Frees the ad; the SDK's ad is destroyed only while it is still this one (not a newer load).
     */
    public synchronized void release(String adKey, ManagedAd ad) {
        // An entry is cleared only while it still points to this ad, so releasing an old ad leaves
        // a newer one alone.
        if (shownAds.get(adKey) == ad) {
            shownAds.remove(adKey);
        }
        if (currentAds.get(adKey) == ad) {
            currentAds.remove(adKey);
            destroyAd(adKey, ad);
        }
    }

    protected synchronized void notifyDisplayed(String adKey) {
        ManagedAd ad = shownAds.get(adKey);
        if (ad != null) {
            ad.onDisplayed();
        }
    }

    protected synchronized void notifyClicked(String adKey) {
        ManagedAd ad = shownAds.get(adKey);
        if (ad != null) {
            ad.onClick();
        }
    }

    protected synchronized void notifyRewarded(String adKey, int amount) {
        ManagedAd ad = shownAds.get(adKey);
        // Only a RewardVideoAd hears the reward. Other kinds are skipped.
        if (ad instanceof RewardVideoAd) {
            ((RewardVideoAd) ad).notifyRewarded(amount);
        }
    }

    protected synchronized void notifyClosed(String adKey) {
        ManagedAd ad = shownAds.get(adKey);
        if (ad != null) {
            ad.onClosed();
        }
    }
}
