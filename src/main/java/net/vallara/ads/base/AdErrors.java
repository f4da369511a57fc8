package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.ErrorInfo;

/**
 * The errors of ad loads: the SDK's own codes, and the errors of the ad networks by vendor.
 */
public class AdErrors {
    /** Code of an error reported by an ad network. */
    public static final int VENDOR_ERROR = 5;

    /**
     * Codes not listed get "Unknown error", VENDOR_ERROR (5) included.
     */
    private static String messageOf(int code) {
        switch (code) {
            case 1:
                return "Bad request";
            case 2:
                return "Placement not found";
            case 3:
                return "Invalid pool config";
            case 4:
                return "Load timeout";
            case 9:
                return "Unexpected exception";
            case 11:
                return "Adapter not created";
            case 14:
                return "Requirements not met";
            case 15:
                return "No placement id";
            case 20:
                return "Empty result";
            default:
                return "Unknown error";
        }
    }

    public static ErrorInfo create(int code) {
        return new ErrorInfo(code, messageOf(code));
    }

    /**
     * The given message replaces the standard text of the code.
     */
    public static ErrorInfo create(int code, String message) {
        return new ErrorInfo(code, message);
    }

    public static ErrorInfo fromNetworkError(String vendor, int vendorCode) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("vendor", vendor);
        // The network's own code is kept in extras; the error's code is always VENDOR_ERROR.
        extras.put("vendor_code", vendorCode);
        return new ErrorInfo(VENDOR_ERROR, vendor + " error " + vendorCode, extras);
    }

    public static ErrorInfo fromNetworkMessage(String vendor, String message) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("vendor", vendor);
        // Only the vendor goes in extras; there is no vendor_code here.
        return new ErrorInfo(VENDOR_ERROR, vendor + ": " + message, extras);
    }
}
