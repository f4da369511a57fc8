/*
 * Reads typed values from nested maps by following a chain of keys through findValue and
 * converting the value found at the end. Numeric getters accept Integer, Float, Double or numeric
 * text. Any other type, a missing key or a broken chain yields the caller's default, or null for
 * the getters without one.
 */
package net.vallara.ads.common.util;

import java.util.List;
import java.util.Map;

public class MapValueReader {

    /**
     * Text is trimmed before parsing, so " 1.5 " gives 1.5; other number types, such as Long, fall
     * through to defaultValue.
     */
    public static float getFloat(Map<String, ?> dataMap, float defaultValue, String... keys) {
        try {
            Object value = findValue(dataMap, keys);
            if (value != null) {
                if (value instanceof Float) {
                    return (Float) value;
                } else if (value instanceof Integer) {
                    return ((Integer) value).floatValue();
                } else if (value instanceof Double) {
                    return ((Double) value).floatValue();
                } else if (value instanceof String) {
                    try {
                        return Float.parseFloat(((String) value).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    public static int getInt(Map<String, ?> dataMap, int defaultValue, String... keys) {
        try {
            Object value = findValue(dataMap, keys);
            if (value != null) {
                if (value instanceof Integer) {
                    return (Integer) value;
                } else if (value instanceof Double) {
                    // Fractions are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Text
                    // must be a plain integer, so "2.5" returns defaultValue.
                    return ((Double) value).intValue();
                } else if (value instanceof Float) {
                    return ((Float) value).intValue();
                } else if (value instanceof String) {
                    try {
                        return Integer.parseInt(((String) value).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    /**
     * Only a null result, meaning a missing or unsupported value, is replaced; an empty string is
     * returned as is.
     */
    public static String getStringOrDefault(Map<String, ?> dataMap, String defaultValue, String... keys) {
        String result = getString(dataMap, keys);
        return result == null ? defaultValue : result;
    }

    /**
     * Numbers are rendered with String.valueOf, so the Double 2.0 becomes "2.0"; Boolean and other
     * types give null. Unlike the numeric getters, this method has no catch for runtime
     * exceptions.
     */
    public static String getString(Map<String, ?> dataMap, String... keys) {
        Object value = findValue(dataMap, keys);
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Integer || value instanceof Double || value instanceof Float) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    public static boolean getBoolean(Map<String, ?> dataMap, boolean defaultValue, String... keys) {
        try {
            Object value = findValue(dataMap, keys);
            // Only real Boolean values count, so the text "true" returns defaultValue.
            if (value != null && value instanceof Boolean) {
                return (Boolean) value;
            }
        } catch (RuntimeException e) {
        }
        return defaultValue;
    }

    public static List<?> getList(Map<String, ?> dataMap, String... keys) {
        Object value = findValue(dataMap, keys);
        if (value != null && value instanceof List<?>) {
            return (List<?>) value;
        }
        return null;
    }

    public static Map<String, ?> getMap(Map<String, ?> dataMap, String... keys) {
        Object value = findValue(dataMap, keys);
        if (value != null && value instanceof Map<?, ?>) {
            // The cast is unchecked: a map with non-String keys is returned as it is.
            return (Map<String, ?>) value;
        }
        return null;
    }

    /**
     * find the value from map following keys chain.
     */
    private static Object findValue(Map<String, ?> dataMap, String... keys) {
        // Null and empty maps both give null before any key is read.
        if (dataMap == null) {
            return null;
        } else if (dataMap.isEmpty()) {
            return null;
        } else {
            Map<String, ?> map = dataMap;
            Object finalValue = dataMap;
            int keyCount = 0;
            // Each key but the last must lead to a nested Map, otherwise the walk stops with null.
            // Example: keys ("a","b") on {a={b=5}} give 5, while on {a=3} they give null. With no
            // keys the loop is skipped and dataMap itself is returned.
            for (String key : keys) {
                ++keyCount;
                finalValue = map.get(key);
                if (keyCount == keys.length) {
                    return finalValue;
                } else if (finalValue == null || ! (finalValue instanceof Map<?, ?>)) {
                    map = null;
                    finalValue = null;
                    break;
                }
                map = (Map<String, ?>) finalValue;
            }
            return finalValue;
        }
    }

}
