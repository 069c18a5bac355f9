/*
 * Base activity that keeps every live SDK screen in one static list, added in onCreate and removed
 * in onDestroy, so other code can see which screens are open or close them all.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 自己界面的基类；记录打开着的界面，FennoLorSDK.getCurContext 取最上层的一个。
 */
public class ZLSDKActivity extends Activity {
	static final List<ZLSDKActivity> sOpenActivities = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (sOpenActivities) {
			sOpenActivities.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (sOpenActivities) {
			sOpenActivities.remove(this);
		}
		super.onDestroy();
	}

	/** 关闭所有打开着的 SDK 界面 */
	public void finishAll() {
		List<ZLSDKActivity> activities;
		synchronized (sOpenActivities) {
			// The list is copied under the lock and the screens are finished outside it, so
			// removals made by onDestroy, which also lock the list, never touch the list being
			// looped over.
			activities = new ArrayList<>(sOpenActivities);
		}
		for (ZLSDKActivity activity : activities) {
			activity.finish();
		}
	}
}
