package com.fennolor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;

import com.fennolor.Game;
import com.fennolor.offline.download.DownloadService;
import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.plugin.ZLPayInfo;
import com.fennolor.stubs.ShadowDownloadService;
import com.zalmemex.appsflyerplugin.AppsFlyerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The README's example: what a game does with the SDK, run under Robolectric against the stand-in
 * server (mvn -q test -Dtest=GameExample). It prints each result the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playTheGame() throws Exception {
        // The game starts: its activity, the stand-in server as zlSvrUrl, FennoLorSDK.init (Google Play channel).
        File files = tmp.newFolder("server-files");
        Files.write(new File(files, "level1.pak").toPath(), new byte[300_000]);
        Files.write(new File(files, "level2.pak").toPath(), new byte[200_000]);
        Game game = new Game(files);
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
                .signatures = new Signature[] {new Signature("30820122")};
        System.out.println("stand-in server at " + game.server.url());
        AppsFlyerManager appsFlyer = AppsFlyerManager.getInstance(game.activity.getApplication());

        // Offline download: bind DownloadService and add two files.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder)
                Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent());
        for (String name : new String[] {"level1.pak", "level2.pak"}) {
            binder.AddDownloadTask(game.server.url() + "/files/" + name, tmp.getRoot() + "/game/" + name, new File(files, name).length());
        }
        Game.waitFor(() -> ShadowDownloadService.CALLS.contains("all 0"));
        String progress = "";
        for (String call : new ArrayList<>(ShadowDownloadService.CALLS)) {
            if (call.startsWith("progress")) progress = call;
            else System.out.println("native callback: " + call);
        }
        System.out.println("native callback, the last progress: " + progress);

        // Register an account; the SDK logs in with it.
        FennoLorSDK.register("player1", "secret");
        game.waitForResult("LOGIN_SUCCESS");

        // Order a product: the server's bill id goes to Google Play, which is not on this machine.
        ZLPayInfo payInfo = new ZLPayInfo();
        payInfo.setOpenid(FennoLorSDK.getUserId());
        payInfo.setRoleId("role-1");
        payInfo.setServer_id("s1");
        payInfo.setOrderId("order-1001");
        payInfo.setProduct_id("fennolor.gems.60");
        payInfo.setAmount("0.99");
        payInfo.setCurrency("USD");
        FennoLorSDK.getPay().order(payInfo);
        game.waitForResult("PAY_FAIL");
        for (String result : game.results) System.out.println("listener: " + result);

        // AppsFlyer (started with the game above): generate an invite link.
        HashMap<String, String> params = new HashMap<>();
        params.put("oneLinkId", "fnlr");
        params.put("channel", "friends");
        List<HashMap<String, String>> links = new ArrayList<>();
        appsFlyer.generateAppsFlyerInviteLink(game.activity, params, links::add);
        Game.waitFor(() -> !links.isEmpty());
        System.out.println("AppsFlyer " + AppsFlyerManager.getVersion() + " invite link: " + links.get(0));
        game.server.stop();
    }
}
