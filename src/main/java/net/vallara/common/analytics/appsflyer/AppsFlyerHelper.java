/*
 * Gates the attribution library's start on user consent, exposes stored install-conversion data,
 * and notifies the app when that data arrives. init hands off to AppsFlyerPublisher, whose
 * conversion listener later calls broadcastResult. getConversionData rebuilds a ConversionData
 * from what the publisher saved in preferences. ConversionData is a value holder: its
 * package-private setters are filled only by code in this package, and outside callers read it
 * through its public getters.
 */
package net.vallara.common.analytics.appsflyer;

import android.content.Context;
import android.content.Intent;

import com.tormerio.app.framework.ConsentManager;

import org.json.JSONObject;

public class AppsFlyerHelper {
    /**
     * Sends a broadcast limited to this app's own package, so only receivers there that hold the
     * permission returned by PermissionUtils get it. Any exception from sending is swallowed, so a
     * failed notification never reaches the conversion callback that calls this.
     */
    static void broadcastResult() {
        Intent intent = new Intent("hs.app.appsflyer.result");
        intent.setPackage(net.vallara.common.utils.ContextUtils.getContext().getPackageName());
        try {
            net.vallara.common.utils.ContextUtils.getContext().sendBroadcast(intent, net.vallara.common.permission.PermissionUtils.getBroadcastPermission(net.vallara.common.utils.ContextUtils.getContext()));
        } catch (Exception ex) {

        }
    }

    /**
     * Starts AppsFlyer tracking and registers the conversion listener once consent is accepted.
     */
    public static void init(Context context) {
        // Without ACCEPTED consent neither tracking nor the listener starts, so getConversionData
        // keeps returning whatever was stored earlier, or an empty object.
        if (ConsentManager.getConsentState() != ConsentManager.ConsentState.ACCEPTED) {
            return;
        }
        // Tracking starts before the conversion listener is registered; each call returns at once
        // if the SDK classes are absent.
        AppsFlyerPublisher.startTracking();
        AppsFlyerPublisher.init(context);
    }

    /**
     * Loads the stored AppsFlyer conversion data.
     */
    public static ConversionData getConversionData(Context context) {
        // Builds a new object on each call; when nothing has been stored yet, the empty flag stays
        // true and every field keeps its default.
        return AppsFlyerPublisher.loadConversionData(context);
    }

    public static class ConversionData {
        public enum AttributionType {
            UNKNOWN,
            ORGANIC,
            NON_ORGANIC;

            @Override
            public String toString() {
                return super.toString();
            }
        }

        public enum Gender {
            UNKNOWN,
            MALE,
            FEMALE;

            @Override
            public String toString() {
                // UNKNOWN prints as an empty string so it can go straight into text without a
                // placeholder word; the other values print their names.
                if (this == UNKNOWN) {
                    return "";
                }
                return super.toString();
            }
        }

        /**
         * An unfilled object defaults to ORGANIC, whereas a loaded object whose stored status is
         * missing or unrecognized gets UNKNOWN.
         */
        private AttributionType attributionType = AttributionType.ORGANIC;

        private boolean search;

        private String mediaSource = "";

        private String campaignId = "";

        private String campaign = "";

        private String agency = "";

        /**
         * 性别
         */
        private Gender gender = Gender.UNKNOWN;

        private String adsetAge = "";

        private String adset = "";

        /**
         * af_adset_id
         */
        private String adsetId = "";

        /**
         * af_ad_id
         */
        private String adId = "";

        private String adgroup = "";

        private String adgroupId = "";

        private JSONObject rawData;

        /**
         * 出厂APP版本信息
         */
        private String salePoint;

        /**
         * Marks objects built without a stored record, so callers can tell real attribution from
         * defaults.
         */
        private boolean empty;

        private boolean paid = false;
        private boolean facebook = false;
        private String channel = "";
        /**
         * Starts as empty; only loadConversionData clears the flag, after it parses stored JSON.
         */
        public ConversionData() {
            setEmpty(true);
        }

        void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        void setGender(Gender gender) {
            this.gender = gender;
        }

        void setAttributionType(AttributionType attributionType) {
            this.attributionType = attributionType;
        }

        void setRawData(JSONObject rawData) {
            this.rawData = rawData;
        }

        void setEmpty(boolean empty) {
            this.empty = empty;
        }

        public boolean isSearch() {
            return search;
        }

        public AttributionType getAttributionType() {
            return attributionType;
        }

        void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        void setSearch(boolean search) {
            this.search = search;
        }

        public String getMediaSource() {
            return mediaSource;
        }

        void setAdset(String adset) {
            this.adset = adset;
        }

        void setPaid(boolean paid) {
            this.paid = paid;
        }

        void setAdsetId(String adsetId) {
            this.adsetId = adsetId;
        }

        void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }

        void setAdId(String adId) {
            this.adId = adId;
        }

        void setAgency(String agency) {
            this.agency = agency;
        }

        void setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
        }

        void setAdsetAge(String adsetAge) {
            this.adsetAge = adsetAge;
        }

        void setSalePoint(String salePoint) {
            this.salePoint = salePoint;
        }

        void setAdgroup(String adgroup) {
            this.adgroup = adgroup;
        }

        void setAdgroupId(String adgroupId) {
            this.adgroupId = adgroupId;
        }


        void setChannel(String channel) {
            this.channel = channel;
        }
    }
}
