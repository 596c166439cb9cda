// Stand-in for the game's own launcher activity: the game is the host program and is not rebuilt
// here. It lets getLaunchIntentForPackage find an activity for the service's notifications to open.
package com.aag.socialforce.training.game;

import android.app.Activity;

public class GameActivity extends Activity {
}
