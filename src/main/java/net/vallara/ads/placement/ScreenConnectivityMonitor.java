/*
 * Process-wide singleton that turns screen on/off and connectivity broadcasts into calls on
 * registered Listener objects. register() creates and registers each BroadcastReceiver lazily and
 * at most once: the screen receiver on the first APP-strategy placement, the connectivity receiver
 * on the first APP or SESSION placement. Once a receiver exists, every registered listener gets
 * its callbacks, whichever strategy that listener registered with.
 */
package net.vallara.ads.placement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;

import net.vallara.ads.common.util.AppContext;

/**
 * 监听屏幕亮灭和联网广播的单例。
 * <p>
 * 1. 屏幕广播只为APP级Placement注册。
 * 2. 联网广播为APP/Session级Placement注册。
 */
class ScreenConnectivityMonitor {

    /**
     * 监听屏幕亮屏/灭屏广播
     */
    private BroadcastReceiver screenReceiver;
    /**
     * 监听联网广播
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * screenReceiverNeeded: screenReceiver是否还需要创建.
     */
    private boolean screenReceiverNeeded = true;

    /**
     * connectivityReceiverNeeded: connectivityReceiver是否还需要创建.
     */
    private boolean connectivityReceiverNeeded = true;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ScreenConnectivityMonitor sharedInstance;
    /**
     * Read and changed only in synchronized instance methods, so access is guarded by the instance
     * lock; register adds each listener once, as judged by contains().
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();

    private ScreenConnectivityMonitor() {
    }

    /**
     * @return 返回单例。
     */
    public static synchronized ScreenConnectivityMonitor getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ScreenConnectivityMonitor();
        }
        return sharedInstance;
    }

    /**
     * 检查Placement是否为APP或者Session策略
     *
     * 对于APP或者Session策略的Placement，需要监听设备的其它状态。
     * (1)APP级Placement需要监听屏幕亮灭
     * (2)APP/Session级Placement需要监听联网状态
     *
     * @param config 待检查的Placement的配置信息
     * @return 需要监听则返回true
     */
    private synchronized boolean requiresMonitoring(PlacementConfig config) {
        // Any strategy other than APP or SESSION returns false, and register then does nothing for
        // that placement.
        return config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.APP
                || config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.SESSION;
    }

    private synchronized void notifyScreenChanged() {
        // Calls listeners in registration order while holding the instance lock.
        for (Listener listener : listeners) {
            listener.onScreenChanged();
        }
    }

    private synchronized void notifyConnectivityChanged() {
        for (Listener listener : listeners) {
            listener.onConnectivityChanged();
        }
    }

    /**
     * The listener is added only when its placement needs monitoring; other placements create no
     * receiver and are never notified.
     */
    protected synchronized void register(Listener listener, PlacementConfig config) {
        // 注册监听
        if (requiresMonitoring(config)) {
            // 监听屏幕亮灭
            if (config.getPreload().getStrategy() == PlacementConfig.InventoryConfig.StrategyType.APP) {
                if (screenReceiverNeeded) {
                    // The flag is cleared before registering, and any failure of registerReceiver
                    // is swallowed below, so registration is attempted only once per process.
                    screenReceiverNeeded = false;
                    // 创建屏幕亮灭监听的类。
                    IntentFilter filter = new IntentFilter();
                    // 屏幕点亮
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    // 屏幕熄灭
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    screenReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The action is checked again so that only the two screen actions
                            // reach listeners.
                            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())
                                    || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                                notifyScreenChanged();
                            }
                        }
                    };
                    try {
                        AppContext.getContext().registerReceiver(screenReceiver, filter);
                    } catch (Throwable e) {}
                }
            }
            // 监听联网
            if (connectivityReceiverNeeded) {
                connectivityReceiverNeeded = false;
                // 创建监听联网的类。
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                            notifyConnectivityChanged();
                        }
                    }
                };
                // Unlike the screen receiver, a failure here propagates to the caller of register,
                // after the flag has already been cleared.
                AppContext.getContext().registerReceiver(connectivityReceiver, filter);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 屏幕或者网络状态变化的Listener
     */
    public interface Listener {
        /**
         * Called on every registered listener for each screen on or off broadcast.
         */
        void onScreenChanged();
        /**
         * Called on every registered listener for each connectivity broadcast.
         */
        void onConnectivityChanged();
    }
}
