package com.epicgames.ue4;

import android.app.Activity;

/**
 * Stand-in for the Unreal Engine game's own activity (the engine is not rebuilt here). The
 * download notification opens it; the README's example and the tests start it as the game.
 */
public class GameActivity extends Activity {
}
