package com.fennolor.stubs;

import android.util.Log;

import com.fennolor.offline.download.DownloadService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of DownloadService's three native callbacks (the
 * engine is not rebuilt here). A Robolectric shadow: it logs each call and keeps it in CALLS, in
 * order, for a run to read: "download URL PATH RESULT", "all RESULT", "progress URL FILE% TOTAL%".
 */
@Implements(DownloadService.class)
public class ShadowDownloadService extends ShadowService {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String call) {
        Log.i("GameEngine", call);
        CALLS.add(call);
    }

    @Implementation
    protected void nativeOnDownloadCallBack(String downloadUrl, String downloadDirectory, int downloadResult) {
        record("download " + downloadUrl + " " + downloadDirectory + " " + downloadResult);
    }

    @Implementation
    protected void nativeOnAllDownloadCallBack(int downloadAllResult) {
        record("all " + downloadAllResult);
    }

    @Implementation
    protected void nativeOnDownloadProgressBack(String downloadUrl, String downloadDirectory,
                                                float downloadCurrentProgress, float downloadTotalProgress) {
        record("progress " + downloadUrl + " " + downloadCurrentProgress + " " + downloadTotalProgress);
    }
}
