/*
 * Carries an error code and message, plus an optional extras map that is created on first access
 * and included in toString.
 */
package net.vallara.ads.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ErrorInfo {

    private int code;
    private String message;
    private Map<String, Object> extras;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorInfo(int code, String message, Map<String, Object> extras) {
        this.code = code;
        this.message = message;
        this.extras = extras;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live map, so callers can add entries to it; the three-argument constructor
     * stores the caller's map reference itself.
     */
    public Map<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    @Override
    public String toString() {
        // For code 3, message "x" and one extra k=v, the result is "ErrorCode:[3]
        // ErrorMessage:[x]" followed by a new line "Key:[k]--->[v]".
        StringBuilder sb = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", code, message));
        if (extras != null && !extras.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iterator = extras.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                sb.append("\nKey:[").append(entry.getKey()).append("]--->[").append(entry.getValue()).append("]");
            }
        }
        return sb.toString();
    }

}
