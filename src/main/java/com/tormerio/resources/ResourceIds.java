/*
 * Holds fixed integer resource ids as compile-time constants, grouped into two nested classes so
 * that code can refer to them by name.
 */
package com.tormerio.resources;

@SuppressWarnings("unused")
public final class ResourceIds {

	public final static class GdprResourceIds {
		public final static int gdpr_consent_alert = 0x7f0a003d;
		public final static int gdpr_consent_read_activity = 0x7f0a003e;
	}

	/**
	 * View ids, which include layout option names and the ids of a message view, two buttons and a
	 * web view.
	 */
	public final static class ViewIds {
		public final static int none = 0x7f08009d;
		public final static int basic = 0x7f080031;
		public final static int all = 0x7f08002b;
		public final static int chains = 0x7f080045;
		public final static int circle = 0x7f080049;
		public final static int packed = 0x7f0800a3;
		public final static int parent = 0x7f0800a6;
		public final static int round_rect = 0x7f0800bd;
		public final static int spread = 0x7f0800de;
		public final static int spread_inside = 0x7f0800df;
		public final static int tv_message = 0x7f080105;
		public final static int wrap = 0x7f08010f;

		public final static int button_continue = 0x7f080039;
		public final static int button_no = 0x7f08003b;
		public final static int webView = 0x7f08010c;
	}
}
