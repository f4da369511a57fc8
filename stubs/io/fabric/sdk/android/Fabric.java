// Stand-in for the Fabric SDK (io.fabric.sdk.android): a plain replacement for a vendor service that can't be had here.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds what its builder was handed; {@link #with(Fabric)} keeps the started instance.
 */
public class Fabric {

    /** The Fabric last handed to {@link #with(Fabric)}; null before. */
    public static volatile Fabric started;

    private final Context context;
    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(Context context, List<Kit> kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        started = fabric;
        return fabric;
    }

    public Context getContext() {
        return context;
    }

    /** The kits handed to the builder, in order (unmodifiable). */
    public List<Kit> getKits() {
        return kits;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Collects the context, kits and debuggable flag for a {@link Fabric}.
     */
    public static class Builder {
        private final Context context;
        private final List<Kit> kits = new ArrayList<Kit>();
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... newKits) {
            kits.clear();
            if (newKits != null) {
                kits.addAll(Arrays.asList(newKits));
            }
            return this;
        }

        public Builder debuggable(boolean value) {
            debuggable = value;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, Collections.unmodifiableList(new ArrayList<Kit>(kits)), debuggable);
        }
    }
}
