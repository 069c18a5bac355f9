/*
 * One test runs AppsFlyerManager over the real AppsFlyer library under Robolectric. The package
 * first gets a Play store install source, and GameActivity is then launched from a deep-link
 * intent. The test then checks the start log, the user properties, event and invite-link
 * callbacks, and how a deep link is delivered. Order matters: the deep link arrives before any
 * listener is set and must reach the listener set later.
 */
package com.zalmemex.appsflyerplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerProperties;
import com.epicgames.ue4.GameActivity;
import com.fennolor.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** AppsFlyerManager over the real AppsFlyer library. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerManagerTest {

    @Test
    public void startsTheLibraryReportsEventsAndInviteLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        AppsFlyerManager manager = AppsFlyerManager.getInstance(app);
        AppsFlyerManager.setDebug(true);
        // the game opened by a deep link, before it sets a deep link listener
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("fennolor://open?deep_link_value=level5"));
        // setup() takes the activity through create, start and resume, and the start-log check
        // below depends on that.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, open).setup().get();
        // 60000004: init and start ran with the manifest's appsFlyerKey (60000002 when it is missing)
        assertTrue(ShadowLog.getLogsForTag("FennoLorSDK").stream().anyMatch(log -> log.msg.startsWith("60000004")));
        assertFalse(AppsFlyerManager.getVersion().isEmpty());
        manager.setAppsCurrencyCode("EUR");
        manager.setAppsFlyerUserId("player-1");
        assertEquals("EUR", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.CURRENCY_CODE));
        assertEquals("player-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        List<HashMap<String, String>> events = new ArrayList<>();
        // No callback is expected for the empty event name; only level_up answers, and it reports
        // state -1 with error fields.
        manager.sendAppsFlyerEvent(activity, "", "{}", events::add);
        manager.sendAppsFlyerEvent(activity, "level_up", "{\"level\":5}", events::add);
        Game.waitFor(() -> !events.isEmpty());
        assertEquals(1, events.size());
        assertEquals("-1", events.get(0).get("state"));
        assertNotNull(events.get(0).get("errorCode"));
        assertNotNull(events.get(0).get("errorMsg"));

        List<HashMap<String, String>> deepLinks = new ArrayList<>();
        // Waiting for log 60000018 makes sure the deep link has already been received before any
        // listener exists.
        Game.waitFor(() -> ShadowLog.getLogsForTag("FennoLorSDK").stream().anyMatch(log -> log.msg.startsWith("60000018")));
        // Setting the listener is expected to hand over the held link once; setting null
        // afterwards adds nothing.
        manager.setDeepLinkListener(deepLinks::add);
        manager.setDeepLinkListener(null);
        assertEquals(1, deepLinks.size());
        assertTrue(deepLinks.get(0).get("deepLinkData"), deepLinks.get(0).get("deepLinkData").contains("level5"));

        List<HashMap<String, String>> links = new ArrayList<>();
        // No answer is expected for empty parameters; the second call's answer must have state "0"
        // and a URL containing its oneLinkId.
        manager.generateAppsFlyerInviteLink(activity, new HashMap<>(), links::add);
        HashMap<String, String> params = new HashMap<>();
        params.put("oneLinkId", "abcd");
        params.put("channel", "friends");
        params.put("referrerCustomerId", "player-1");
        manager.generateAppsFlyerInviteLink(activity, params, links::add);
        Game.waitFor(() -> !links.isEmpty());
        assertEquals(1, links.size());
        assertEquals("0", links.get(0).get("state"));
        assertTrue(links.get(0).get("inviteUrl"), links.get(0).get("inviteUrl").contains("abcd"));
    }
}
