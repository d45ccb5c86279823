/*
 * Stand-in for the Unity engine's player activity, which is not part of this build: a plain
 * Activity that the game's activities extend.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
