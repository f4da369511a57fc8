/*
 * Routes named events to registered callbacks through a map from event name to a listener list;
 * the map is guarded by its own monitor and each list by itself. Dispatch copies a list under its
 * lock and then calls each listener outside every lock, so listeners can register others without
 * deadlock, and new registrations affect only later dispatches. Events are delivered on the
 * calling thread unless dispatchOnMainThread is used, which blocks the caller until the main
 * thread has delivered the event.
 */
package com.tormerio.commons.events;

import android.os.Handler;
import android.os.Looper;

import net.vallara.ads.common.util.EventData;
import net.vallara.ads.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCenter {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HashMap<String, ListenerList> listenersByEvent = new HashMap<>();

    /**
     * Runs directly when already on the main thread; otherwise it posts the work and waits. The
     * lock is taken before posting, so the posted runnable cannot reach notify until wait has
     * released the lock, which rules out a missed wakeup.
     */
    private void runOnMainThread(final Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            final Object lock = new Object();
            synchronized (lock) {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean hasListener(String event, EventCallback callback) {
        synchronized (listenersByEvent) {
            ListenerList list = listenersByEvent.get(event);

            if (list != null) {
                return list.contains(callback);
            } else {
                return false;
            }
        }
    }

    public void dispatch(String event) {
        dispatch(event, null);
    }

    public void addListener(String event, EventCallback callback) {
        // Null callbacks are ignored here, and ListenerList.add also drops duplicates of an
        // already registered callback.
        if (callback == null) {
            return;
        }

        synchronized (listenersByEvent) {
            ListenerList list = listenersByEvent.get(event);

            if (list == null) {
                list = new ListenerList();
                listenersByEvent.put(event, list);
            }

            list.add(callback);
        }
    }

    public void dispatch(String event, EventData args) {
        Logger.debug(event + " " + args);
        ListenerList list;
        // Only the lookup holds the map lock; delivery happens outside it, so slow listeners do
        // not block registration.
        synchronized (listenersByEvent) {
            list = listenersByEvent.get(event);
        }
        if (list != null) {
            list.dispatch(event, args);
        }
    }

    public void dispatchOnMainThread(String event) {
        dispatchOnMainThread(event, null);
    }

    /**
     * Called off the main thread, this blocks until every listener for the event has run.
     */
    public void dispatchOnMainThread(final String event, final EventData args) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatch(event, args);
            }
        });
    }


    private class ListenerList {
        private final List<EventCallback> listeners = new ArrayList<>();

        void add(EventCallback callback) {
            synchronized (this) {
                if (callback != null && !listeners.contains(callback)) {
                    listeners.add(callback);
                }
            }
        }

        void dispatch(String event, EventData args) {
            // The snapshot is taken under the list lock, so a listener added during dispatch is
            // not called in this round.
            EventCallback[] listenerArray;
            synchronized (this) {
                listenerArray = new EventCallback[listeners.size()];
                listeners.toArray(listenerArray);
            }
            for (EventCallback listener : listenerArray) {
                listener.onEvent(event, args);
            }
        }

        boolean contains(EventCallback callback) {
            synchronized (this) {
                return listeners.contains(callback);
            }
        }
    }

    /*
     * Delivers an event to the wrapped listener on the given handler,
     * as long as that listener is still registered for the event.
     */
    static class HandlerCallback implements EventCallback {
        Handler handler;
        String event;
        EventCallback listener;
        EventCenter eventCenter;

        /**
         * Posts to the given handler or to the shared main handler; registration is checked when
         * the post runs, and the listener receives the stored event name rather than eventId.
         */
        @Override
        public void onEvent(final String eventId, final EventData args) {
            (handler == null ? mainHandler : handler).post(new Runnable() {
                @Override
                public void run() {
                    if (eventCenter.hasListener(event, listener)) {
                        listener.onEvent(event, args);
                    }
                }
            });
        }
    }
}
