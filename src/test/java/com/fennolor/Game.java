/*
 * Test fixture for the game side: builds a GameActivity with Robolectric, starts a server from the
 * given files, writes settings into the app's manifest metadata, then starts FennoLorSDK with two
 * listeners that record each callback as "code data" text in results. Tests then drive the main
 * looper with waitFor and read results or dialogs.
 */
package com.fennolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game's side in tests: its activity, the SDK started with recording listeners, the stand-in server. */
public class Game {
    /**
     * Listener callbacks append here; reads that iterate must hold its lock, as last does.
     */
    public final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    public final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    public final StandInServer server;

    public Game(File files, String... settings) throws Exception {
        server = StandInServer.start(files);
        // zlSvrUrl is pointed at the started server first; the caller's settings follow and can
        // replace it, and all are written before FennoLorSDK.init runs.
        setting("zlSvrUrl", server.url());
        // settings are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            setting(settings[i], settings[i + 1]);
        }
        FennoLorSDK.init(activity, (code, data) -> results.add(code + " " + data), (code, map) -> results.add(code + " " + map));
    }

    public void setting(String name, String value) throws Exception {
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // "true" and "false" are stored as booleans, any other text as a string.
        if ("true".equals(value) || "false".equals(value)) meta.putBoolean(name, Boolean.parseBoolean(value));
        else meta.putString(name, value);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each pass runs 10 ms of main-looper work, then sleeps 5 ms of real time so other
            // threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    public String waitForResult(String prefix) throws InterruptedException {
        waitFor(() -> last(prefix) != null);
        // Reads again after waiting, so it returns the newest match at that moment.
        return last(prefix);
    }

    public String last(String prefix) {
        synchronized (results) {
            // Searches newest first, e.g. results [0 a, 1 b, 0 c] with prefix "0 " give "0 c".
            for (int i = results.size() - 1; i >= 0; i--) {
                if (results.get(i).startsWith(prefix)) return results.get(i);
            }
        }
        return null;
    }

    public static String dialogText(Dialog dialog, String id) {
        // Looks the view up by resource name via FennoLorSDK.getResourceId and expects a TextView.
        return ((TextView) dialog.findViewById(FennoLorSDK.getResourceId(id))).getText().toString();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
