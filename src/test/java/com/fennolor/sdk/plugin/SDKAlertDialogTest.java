/*
 * Builds SDKAlertDialog through its Builder, mostly with the packaged lib_alert_dialog layout, and
 * checks the texts, the buttons and dismissal. It also covers the ALERT type, the fallback
 * strings, a builder given no layout and a custom content view.
 */
package com.fennolor.sdk.plugin;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.fennolor.Game;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SDKAlertDialog built from the shipped layout and strings. */
@RunWith(RobolectricTestRunner.class)
public class SDKAlertDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Game game;
    private int layout;

    @Before
    public void start() throws Exception {
        game = new Game(tmp.getRoot());
        // The layout id is looked up by name in the packaged resources, as a game would pass it.
        layout = game.activity.getResources().getIdentifier("lib_alert_dialog", "layout", game.activity.getPackageName());
    }

    private static View view(SDKAlertDialog dialog, String id) {
        return dialog.findViewById(FennoLorSDK.getResourceId(id));
    }

    @Test
    public void confirmShowsBothButtonsAndRunsTheListenerBeforeDismiss() {
        List<String> clicks = new ArrayList<>();
        // The one-element array lets the listener read the dialog that the same expression is
        // still building.
        SDKAlertDialog[] shown = new SDKAlertDialog[1];
        shown[0] = new SDKAlertDialog.Builder(game.activity, layout).setAlertMessage("Quit?")
                .setPositiveButton("Yes", v -> clicks.add("yes showing=" + shown[0].isShowing()))
                .setNegativeButton("No", v -> clicks.add("no")).show();
        assertEquals("Quit?", Game.dialogText(shown[0], "text_msg"));
        assertEquals("Yes", Game.dialogText(shown[0], "button_positive"));
        assertEquals("No", Game.dialogText(shown[0], "button_negative"));
        view(shown[0], "button_positive").performClick();
        // The listener ran while the dialog was still showing; the dismiss came after it.
        assertEquals("[yes showing=true]", clicks.toString());
        assertFalse(shown[0].isShowing());
    }

    @Test
    public void alertHidesTheNegativeButtonAndNullTextsFallBackToTheStrings() {
        SDKAlertDialog dialog = new SDKAlertDialog.Builder(game.activity, layout).setTypeValue(SDKAlertDialog.AlertTypeValue.ALERT).show();
        // ALERT hides the negative button, yet it still gets the fallback text, as do the other
        // views left unset.
        assertEquals(View.GONE, view(dialog, "button_negative").getVisibility());
        assertEquals(FennoLorSDK.getResourceString("lib_alert_dialog_msg"), Game.dialogText(dialog, "text_msg"));
        assertEquals(FennoLorSDK.getResourceString("lib_alert_dialog_positive_text"), Game.dialogText(dialog, "button_positive"));
        assertEquals(FennoLorSDK.getResourceString("lib_alert_dialog_negative_text"), Game.dialogText(dialog, "button_negative"));
        view(dialog, "button_positive").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void builderWithoutALayoutInflatesTheSdkOne() {
        SDKAlertDialog dialog = new SDKAlertDialog.Builder(game.activity).setAlertMessage("Hi").show();
        assertEquals("Hi", Game.dialogText(dialog, "text_msg"));
    }

    @Test
    public void customContentViewReplacesTheLayout() {
        TextView custom = new TextView(game.activity);
        SDKAlertDialog.Builder builder = new SDKAlertDialog.Builder(game.activity, layout);
        builder.setCustomContentView(custom);
        SDKAlertDialog dialog = builder.show();
        // The custom view is attached in place of the layout, so text_msg does not exist in the
        // dialog.
        assertNotNull(custom.getParent());
        assertNull(view(dialog, "text_msg"));
    }
}
