/*
 * Callback interface with one method that receives a map of string keys to string values.
 */
package com.zalmemex.appsflyerplugin.listeners;

import java.util.HashMap;

public interface AppsFlyerListener {
    void onListener(HashMap<String, String> map);
}
