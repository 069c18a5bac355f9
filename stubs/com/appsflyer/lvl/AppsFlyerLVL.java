package com.appsflyer.lvl;

/**
 * Empty stand-in for AppsFlyer's optional LVL add-on, which Maven Central does not serve. The
 * AppsFlyer library only needs the type to be loadable when it starts.
 */
public class AppsFlyerLVL {
    public interface resultListener {
    }
}
