package net.vallara.ads.base;

/**
 * Tells the network items that bid.
 */
public class BiddingUtils {
    public static boolean isBidding(String bidType) {
        return "bidding".equalsIgnoreCase(bidType);
    }
}
