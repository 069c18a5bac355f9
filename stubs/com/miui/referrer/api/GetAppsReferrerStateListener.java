package com.miui.referrer.api;

/**
 * Empty stand-in for Xiaomi's install-referrer add-on type that the AppsFlyer library loads when
 * it starts; the add-on is not served by any registry.
 */
public interface GetAppsReferrerStateListener {
}
