package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

/**
 * The adapter of one ad network and format. {@link #create} makes the adapter class that the
 * config names for the vendor; a network's SDK is initialised once, through the adapter's static
 * {@code initializeSDK(Application, Runnable)}, and a load waits until the SDK is ready.
 */
public abstract class AdAdapter {

    public interface LoadListener {
        void onLoadFinished(AdAdapter adapter, List<Ad> ads, ErrorInfo errorInfo);
    }

    /** The handler of the main thread, where network SDK objects are made and called. */
    protected static final Handler handler = new Handler(Looper.getMainLooper());

    /** For each adapter class: null while its SDK is initialising, with the loads that wait for it. */
    private static final Map<Class<?>, List<Runnable>> sdkInitializations = new HashMap<>();

    protected Context context;
    protected AdNetworkConfig config;
    private LoadListener loadListener;
    private Handler resultHandler;
    private boolean finished;
    private long loadStartTime;

    protected AdAdapter(Context context, AdNetworkConfig config) {
        this.context = context;
        this.config = config;
        // Runs inside this constructor, so a subclass override runs before the subclass's own
        // fields are initialised.
        setCacheConfig();
    }

    /**
     * Makes the adapter that the config names for the item's vendor:
     * {@code net.vallara.ads.adadapter.<Vendor>Adapter.<Vendor>Adapter}; null when there is none
     * or its {@code initSDK(Context)} refuses.
     */
    public static AdAdapter create(Context context, AdNetworkConfig vendorItem) {
        String vendor = vendorItem.getVendorName();
        try {
            // Vendor "Foo" names net.vallara.ads.adadapter.FooAdapter.FooAdapter. That class needs
            // a public static initSDK(Context) returning Boolean, and a public (Context,
            // AdNetworkConfig) constructor.
            Class<?> adapterClass = Class.forName("net.vallara.ads.adadapter." + vendor + "Adapter." + vendor + "Adapter");
            Method initSDK = adapterClass.getMethod("initSDK", Context.class);
            if (!(Boolean) initSDK.invoke(null, context)) {
                return null;
            }
            Constructor<?> constructor = adapterClass.getConstructor(Context.class, AdNetworkConfig.class);
            return (AdAdapter) constructor.newInstance(context, vendorItem);
        } catch (Exception e) {
            Logger.debugTagged("AdAdapter", "cannot create adapter of " + vendor + ": " + e);
            return null;
        }
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    /**
     * Sets the item's cache defaults of this network.
     */
    public void setCacheConfig() {
    }

    protected abstract boolean isSdkReady();

    /**
     * Requests the ads from the network, once its SDK is ready.
     */
    protected abstract void onLoad();

    public void load() {
        Looper looper = Looper.myLooper();
        // Results are posted to the looper of the thread that called load, or to the main one if
        // that thread has none.
        resultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // A ready SDK loads at once, on the calling thread.
        if (isSdkReady()) {
            onLoad();
            return;
        }
        initializeSdk(getClass(), new Runnable() {
            @Override
            public void run() {
                // A load cancelled while the SDK was initialising is dropped.
                if (finished) {
                    return;
                }
                if (isSdkReady()) {
                    onLoad();
                } else {
                    // The SDK is still not ready after its initialisation, so the load fails with
                    // code 9.
                    notifyAdLoadFailed(AdErrors.create(9, config.getVendorName() + " SDK is not ready"));
                }
            }
        });
    }

    private void initializeSdk(final Class<?> adapterClass, final Runnable onReady) {
        // Captured now, so each waiting load is resumed on its own result handler.
        final Handler waiter = resultHandler;
        Runnable whenReady = new Runnable() {
            @Override
            public void run() {
                waiter.post(onReady);
            }
        };
        // Map states per adapter class: no key means initialisation has not started; a list means
        // it is running, with the loads that wait for it; null means it is done.
        synchronized (sdkInitializations) {
            if (sdkInitializations.containsKey(adapterClass)) {
                List<Runnable> waiting = sdkInitializations.get(adapterClass);
                if (waiting == null) {
                    // Already initialised: resume this load right away, through its handler.
                    whenReady.run();
                } else {
                    waiting.add(whenReady);
                }
                return;
            }
            List<Runnable> waiting = new ArrayList<>();
            waiting.add(whenReady);
            // The first load for this class starts the initialisation; later loads only queue.
            sdkInitializations.put(adapterClass, waiting);
        }
        Runnable complete = new Runnable() {
            @Override
            public void run() {
                List<Runnable> waiting;
                synchronized (sdkInitializations) {
                    // Marks the class done and takes the waiters under the lock, but runs them
                    // outside it. A second call finds null, so waiters run only once.
                    waiting = sdkInitializations.put(adapterClass, null);
                }
                if (waiting != null) {
                    for (Runnable runnable : waiting) {
                        runnable.run();
                    }
                }
            }
        };
        try {
            Method initializeSDK = adapterClass.getMethod("initializeSDK", Application.class, Runnable.class);
            // Needs AppContext.init to have run, so the SDK gets the application.
            initializeSDK.invoke(null, AppContext.getApplication(), complete);
        } catch (Exception e) {
            Logger.debugTagged("AdAdapter", "cannot initialize the SDK of " + adapterClass.getName() + ": " + e);
            // With no initializeSDK, or one that throws, the waiters still run. They then check
            // isSdkReady and fail instead of waiting forever.
            complete.run();
        }
    }

    /**
     * The request to the network starts now.
     */
    protected void markLoadStart() {
        loadStartTime = System.currentTimeMillis();
    }

    public void cancel() {
        // After cancel, any later result is ignored and no listener is called.
        finished = true;
        loadListener = null;
    }

    public void notifyAdLoaded(final List ads) {
        finish(ads, null);
    }

    public void notifyAdLoadFailed(ErrorInfo error) {
        finish(null, error);
    }

    private void finish(final List<Ad> ads, final ErrorInfo error) {
        // Needs load() to have set resultHandler first.
        resultHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first result of a load is delivered; later notifications are ignored.
                if (finished) {
                    return;
                }
                finished = true;
                // The time is logged only if markLoadStart was called.
                if (loadStartTime > 0) {
                    Logger.debugTagged("AdAdapter", config.getVendorName() + " answered in " + (System.currentTimeMillis() - loadStartTime) + " ms");
                }
                LoadListener listener = loadListener;
                // Cleared before the call, so the listener is called at most once.
                loadListener = null;
                if (listener != null) {
                    listener.onLoadFinished(AdAdapter.this, ads, error);
                }
            }
        });
    }
}
