/*
 * Wires one activity to the static CocosManager: setup and the script bridge happen in onCreate.
 * Every later lifecycle event and activity result is forwarded to it, after the framework's own
 * handling except on destroy.
 */
package com.seldalia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.seldalia.cocossdk.CocosManager;

/**
 * Plays the game's part: sets the library up, hands in a script bridge that prints each script
 * line it is asked to run, and forwards the lifecycle and activity results.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is handed in only after init, and this order repeats each time the activity
        // is created.
        CocosManager.init(this);
        // Each script line the library sends is printed with a "js> " prefix instead of being run.
        CocosManager.setJavascriptJavaBridge(js -> System.out.println("js> " + js));
    }

    @Override
    protected void onResume() {
        super.onResume();
        CocosManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CocosManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // Forwarded before super.onDestroy, unlike the other callbacks, so CocosManager runs
        // before the activity finishes its own destroy.
        CocosManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CocosManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CocosManager.onActivityResult(requestCode, resultCode, data);
    }
}
