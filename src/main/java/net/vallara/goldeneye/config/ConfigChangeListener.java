/*
 * A callback with no arguments that tells a listener the config has changed.
 */
package net.vallara.goldeneye.config;

public interface ConfigChangeListener {
    void onConfigChanged();
}
