package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The policy settings of a placement's vendors, as the config gives them.
 */
public class Policy {
    private final Map<String, ?> values;

    private Policy(Map<String, ?> values) {
        this.values = values;
    }

    public static Policy create(Map<String, ?> values) {
        return new Policy(values == null ? new HashMap<String, Object>() : values);
    }
}
