package net.vallara.goldeneye.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.util.MapValueReader;

/**
 * Config values read by key path; a change reaches the listeners.
 */
public class ConfigStore {

    private final Map<String, Object> values;
    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The input is copied, so later changes to the caller's map never reach the store. A null map
     * gives an empty store.
     */
    public ConfigStore(Map<String, ?> values) {
        this.values = Collections.synchronizedMap(values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values));
    }

    public int getInt(int defaultValue, String... keys) {
        return MapValueReader.getInt(values, defaultValue, keys);
    }

    public String getString(String defaultValue, String... keys) {
        return MapValueReader.getStringOrDefault(values, defaultValue, keys);
    }

    public boolean getBoolean(boolean defaultValue, String... keys) {
        return MapValueReader.getBoolean(values, defaultValue, keys);
    }

    public Map<String, ?> getMap(String... keys) {
        return MapValueReader.getMap(values, keys);
    }

    public void put(String key, Object value) {
        // Listeners hear only real changes. deepEquals compares the new value with the old one, or
        // with null for a new key, so putting an equal array again is silent. Putting null under a
        // missing key is silent too.
        if (Objects.deepEquals(values.put(key, value), value)) {
            return;
        }
        // CopyOnWriteArrayList lets a listener add listeners during this loop. Those are not
        // called this time.
        for (ConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(ConfigChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
