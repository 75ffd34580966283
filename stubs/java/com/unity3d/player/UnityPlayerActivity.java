// Stand-in for the Unity engine's player activity (com.unity3d.player.UnityPlayerActivity).
// The engine is not part of this project: this plain Activity only lets the game activity run.
// It logs its creation, resume, pause and destruction; the game's own subclasses do the work.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class UnityPlayerActivity extends Activity {
    private static final String TAG = "UnityStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "player onCreate");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "player onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "player onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "player onResume");
    }

    // As the engine's player does, key down and key up are consumed here, not handed to Activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
}
