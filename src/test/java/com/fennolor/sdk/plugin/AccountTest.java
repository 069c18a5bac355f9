/*
 * Covers the account flows against the Game's server: registering then being logged in, a failed
 * request, third-party SDK login, token login with its own callback, and the error codes that
 * LoginWithPwdResponse handles itself. Each test gives the package a fixed signature before any
 * flow runs. Results arrive in game.results as "<NAME> <json>". Errors are read from the text_msg
 * view of the newest dialog.
 */
package com.fennolor.sdk.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.Signature;
import android.view.View;

import com.fennolor.Game;
import com.fennolor.sdk.callback.ZLThirdLoginWithTokenExtCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Register and log in, third-party SDK login, token login for the game's own UI. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game(tmp.getRoot());
        // The same signature is installed in every test so the flows see a fixed signing
        // certificate.
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
                .signatures = new Signature[] {new Signature("30820122")};
    }

    private static String message() {
        return Game.dialogText(Game.latestDialog(), "text_msg");
    }

    private static void click(String button) {
        Game.latestDialog().findViewById(FennoLorSDK.getResourceId(button)).performClick();
    }

    @Test
    public void registerThenLoggedInWithTheSavedAccount() throws Exception {
        FennoLorSDK.register("alice", "secret");
        // The JSON is parsed after stripping the result name; REGISTER_SUCCESS came first, so it
        // sits at index 0.
        JSONObject login = new JSONObject(game.waitForResult("LOGIN_SUCCESS").substring("LOGIN_SUCCESS ".length()));
        assertEquals("alice", new JSONObject(game.results.get(0).substring("REGISTER_SUCCESS ".length())).getString("name"));
        assertEquals(FennoLorSDK.getAccessToken(), login.getString("token"));
        assertEquals(FennoLorSDK.getUserId(), login.getString("userid"));
        assertEquals("Welcome, alice", ShadowToast.getTextOfLatestToast());

        FennoLorSDK.register("alice", "other");
        // Waiting for the third request as well as an alert ensures the message read is the answer
        // to this second register, not an earlier dialog.
        Game.waitFor(() -> game.server.requests.size() == 3 && Game.latestDialog() instanceof SDKAlertDialog);
        assertEquals("account name is taken or empty", message());
    }

    @Test
    public void aFailedRequestClosesTheLoadingDialogAndShowsTheError() throws Exception {
        // With the server stopped the request fails: the loading dialog must be gone and an alert
        // with the generic failure text shown.
        game.server.stop();
        FennoLorSDK.register("alice", "secret");
        Game.waitFor(() -> Game.latestDialog() instanceof SDKAlertDialog);
        assertTrue(Game.latestDialog().isShowing());
        assertEquals(FennoLorSDK.getResourceString("info_msg_request_failed"), message());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void thirdSDKLoginSavesTheAccountAndClosesTheSDKScreens() throws Exception {
        ZLSDKActivity screen = Robolectric.buildActivity(ZLSDKActivity.class).setup().get();
        FennoLorSDK.thirdSDKLogin(screen, "c", "tok", "google");
        String login = game.waitForResult("LOGIN_SUCCESS");
        // A successful login finishes the SDK's own screen.
        assertTrue(screen.isFinishing());
        assertEquals("google player", FennoLorSDK.getAccountInfo().getCurAccount().get("showname"));
        assertTrue(login.contains("\"token\":\"" + FennoLorSDK.getAccessToken() + "\""));

        // An empty token brings up error 10072; confirming it reports LOGIN_FAIL with an empty
        // payload.
        FennoLorSDK.thirdSDKLogin(game.activity, "c", "", "google");
        Game.waitFor(() -> game.server.requests.size() == 2 && Game.latestDialog() instanceof SDKAlertDialog);
        assertEquals(FennoLorSDK.getResourceString("error_code_10072"), message());
        click("button_positive");
        assertEquals("LOGIN_FAIL ", game.last("LOGIN_FAIL"));
    }

    @Test
    public void thirdSDKLoginErrorReplies() {
        ThirdSDKLoginResponse response = new ThirdSDKLoginResponse(game.activity, "c", "tok", "google");
        // The server's err_messige field, spelled as it stands, is shown as given. A success code
        // with usertype "x" is treated as a parameter error.
        response.onResponse("{\"rescode\":\"10072\",\"err_messige\":\"Account banned\"}");
        assertEquals("Account banned", message());
        response.onResponse("{\"rescode\":\"0\",\"usertype\":\"x\",\"showtype\":\"1\"}");
        assertEquals(FennoLorSDK.getResourceString("parameter_error"), message());
        click("button_positive");
        assertEquals("LOGIN_FAIL ", game.last("LOGIN_FAIL"));
        assertNull(game.last("LOGIN_SUCCESS"));
    }

    @Test
    public void tokenLoginExtReportsToTheCallback() throws Exception {
        List<String> answers = new ArrayList<>();
        ZLThirdLoginWithTokenExtCallBack callback = new ZLThirdLoginWithTokenExtCallBack() {
            public void onSuccess(HashMap<String, String> result) {
                answers.add("ok " + result.get("userid") + " " + result.get("uni_userid"));
            }

            public void onFail(HashMap<String, String> result) {
                answers.add("fail " + result.get("state"));
            }
        };
        FennoLorSDK.thirdLoginWithTokenExt(game.activity, "facebook", "tok", callback);
        // The second call has an empty token and fails with state -1; the first logs in with an id
        // starting "open-" and reports the saved uni_userid.
        FennoLorSDK.thirdLoginWithTokenExt(game.activity, "facebook", "", callback);
        Game.waitFor(() -> answers.size() == 2);
        String userid = FennoLorSDK.getUserId();
        assertTrue(answers.toString(), userid.startsWith("open-") && answers.contains("ok " + userid + " "
                + FennoLorSDK.getAccountInfo().getCurAccount().get("uni_userid")));
        assertTrue(answers.contains("fail -1"));
    }

    @Test
    public void errorTypesTheSDKHandlesItself() {
        LoginWithPwdResponse response = new LoginWithPwdResponse(game.activity);
        response.onResponse("{\"rescode\":\"0\",\"token\":\"t1\",\"openid\":\"o1\",\"usertype\":\"1\",\"showname\":\"bob\",\"showtype\":\"1\"}");
        assertEquals("t1", FennoLorSDK.getAccessToken());
        // A 10071 reply clears the token set by the previous success and shows that code's string.
        response.onResponse("{\"rescode\":\"10071\"}");
        assertNull(FennoLorSDK.getAccessToken());
        assertEquals(FennoLorSDK.getResourceString("error_code_10071"), message());

        response.onResponse("{\"rescode\":\"9999\",\"messige\":\"Server busy\"}");
        Dialog confirm = Game.latestDialog();
        assertEquals("Server busy", message());
        // An unknown code with a messige field shows that text in a confirm dialog whose negative
        // button is visible.
        assertEquals(View.VISIBLE, confirm.findViewById(FennoLorSDK.getResourceId("button_negative")).getVisibility());

        response.onResponse("{\"rescode\":\"123\"}");
        // A code with no message falls back to a generic text that includes the code.
        assertEquals("Server error (123). Please try again later.", message());
    }
}
