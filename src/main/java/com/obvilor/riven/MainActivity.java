/*
 * Hosts the game: loads the native library when the class is loaded and passes every lifecycle
 * callback, activity result, permission result, focus change and state save on to NoodleXBridge.
 * Each override calls super first and the bridge second, so the bridge always sees the activity
 * after the framework has updated it.
 */
package com.obvilor.riven;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvilor.NoodleX.NoodleXBridge;

/**
 * The launcher Activity: loads the game engine's native library and forwards its lifecycle to
 * NoodleXBridge.
 */
public class MainActivity extends Activity {

  static {
    // Runs once per process, before any instance exists, so the native code is loaded before
    // onCreate hands the activity to the bridge.
    System.loadLibrary("riven");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The bridge gets the saved state too, which is null on a fresh start.
    NoodleXBridge.onCreate(savedInstanceState, this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    NoodleXBridge.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    NoodleXBridge.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    NoodleXBridge.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    NoodleXBridge.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    NoodleXBridge.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    NoodleXBridge.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    NoodleXBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    NoodleXBridge.onWindowFocusChanged(hasFocus);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    NoodleXBridge.onSaveInstanceState(outState);
  }
}
