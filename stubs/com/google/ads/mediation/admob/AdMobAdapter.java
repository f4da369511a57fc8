// Stand-in for the Google Mobile Ads SDK (com.google.ads.mediation.admob): an ad service, not rebuilt here; a plain replacement that lets the project's code run.
package com.google.ads.mediation.admob;

/**
 * Used only as a key for network extras bundles.
 */
public class AdMobAdapter {
}
