/*
 * Maps each action string to a list of receivers and delivers events to them. addListener creates
 * a list on first use, and removeListener drops a receiver from every list and removes lists left
 * empty, so isEmpty reports whether any action still has a receiver. The map is guarded by its own
 * lock and each list by its own monitor. dispatch looks up the list under the map lock but calls
 * receivers outside any lock, on the caller's thread, from a snapshot array. mainHandler is shared
 * within the package for posting to the main thread.
 */
package net.vallara.ads.common.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.EventData;
import net.vallara.ads.common.util.Logger;

public class ListenerRegistry {
    public ListenerRegistry() {
    }

    /**
     * Used to check at delivery time whether a receiver is still registered for the action; false
     * when the action has no list.
     */
    final boolean containsListener(String action, EventReceiver receiver) {
        synchronized (listenersByAction) {
            ListenerList listeners = listenersByAction.get(action);
            if (listeners != null) {
                return listeners.contains(receiver);
            }
            return false;
        }
    }

    public void addListener(String action, EventReceiver receiver) {
        // Null receivers are ignored, so no empty list is created for them.
        if (receiver == null) {
            return;
        }
        synchronized (listenersByAction) {
            ListenerList listeners = listenersByAction.get(action);
            if (listeners == null) {
                listeners = new ListenerList();
                listenersByAction.put(action, listeners);
            }
            // Adding the same receiver twice for one action keeps a single entry, since the list
            // skips duplicates.
            listeners.add(receiver);
        }
    }

    public void dispatch(String action, EventData data) {
        Logger.debug(action + " " + data);
        ListenerList listener;
        // The map lock is released before receivers run, so other threads are not blocked on the
        // map during delivery.
        synchronized ( listenersByAction ) {
            listener = listenersByAction.get(action);
        }

        if (listener != null) {
            listener.dispatch(action, data);
        }
    }

    public void removeListener(EventReceiver receiver) {
        synchronized ( listenersByAction ) {
            Iterator<Map.Entry<String, ListenerList>> it = listenersByAction.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ListenerList> entry = it.next();
                ListenerList listener = entry.getValue();
                listener.remove(receiver);
                // Dropping empty lists keeps isEmpty true only when no action has a receiver left.
                if (listener.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public boolean isEmpty() {
        synchronized ( listenersByAction ) {
            return listenersByAction.isEmpty();
        }
    }

    private class ListenerList {
        private final List<EventReceiver> listeners = new ArrayList<EventReceiver>();

        void dispatch(String action, EventData data) {
            EventReceiver[] receivers;
            // Copying into an array lets receivers run without holding the list lock; a receiver
            // removed while this loop runs still gets the current event if it was in the snapshot.
            synchronized ( this ) {
                receivers = new EventReceiver[listeners.size()];
                listeners.toArray(receivers);
            }
            for (EventReceiver receiver : receivers) {
                receiver.onEvent(action, data);
            }
        }

        void add(EventReceiver receiver) {
            synchronized ( this ) {
                if (receiver != null && !listeners.contains(receiver)) {
                    listeners.add(receiver);
                }
            }
        }

        boolean isEmpty() {
            return listeners.isEmpty();
        }

        boolean remove(EventReceiver receiver) {
            synchronized ( this ) {
                return listeners.remove(receiver);
            }
        }

        boolean contains(EventReceiver receiver) {
            synchronized ( this ) {
                return listeners.contains(receiver);
            }
        }
    }

    /**
     * Bound to the main looper when the class is initialized.
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HashMap<String, ListenerList> listenersByAction = new HashMap<String, ListenerList>();
}
