/*
 * Static facade that the game calls for platform services: it forwards lifecycle callbacks and API
 * calls to NoodleXNative, NoodleXOBB, NoodleXGPGS, NoodleXFlurry, NoodleXNews and
 * NoodleXLocalization, adding only small adapters of its own. init, reached through onCreate,
 * hands one weak activity reference to every module in a fixed order and only then marks the
 * bridge initialized. The modules get their activity only from that call, so anything that needs
 * the activity depends on init having run first. Lifecycle forwarding is uneven: each Activity
 * callback reaches only the modules named in its body, and some reach none. All state is static
 * and shared by every caller.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class NoodleXBridge {

  /**
   * Log tag used here and by NoodleXFlurry, so all bridge messages can be filtered together.
   */
  public static final String TAG = "NoodleX";
  /**
   * Boxed Boolean, so setDebug stores whatever it is given, null included; it starts as false.
   */
  public static Boolean debug = false;

	/**
	 * Status codes with distinct values 0 through 5, exposed to callers as plain ints.
	 */
	public static final int NOODLEX_SUCCESS = 0;
  public static final int NOODLEX_ERROR = 1;
  public static final int NOODLEX_CANCEL = 2;
  public static final int NOODLEX_STARTING = 3;
  public static final int NOODLEX_IN_PROGRESS = 4;
  public static final int NOODLEX_PAUSED = 5;

  /**
   * Permission identifier; NO_PERMISSION is -1, so it cannot collide with identifier 0.
   */
  public static final int NOODLEX_WRITE_EXTERNAL_STORAGE = 0;
  public static final int NO_PERMISSION = -1;


  public static void setDebug(Boolean debugState) {
    debug = debugState;
  }

  /**
   * The WeakReference keeps the bridge from holding the activity alive, so get() returns null once
   * the activity has been collected. Calling init again replaces the reference and re-runs every
   * module init.
   */
  public static void init(Activity mainActivity) {
    Log.d(TAG, "Initializing NoodleXBridge...");
    mActivity = new WeakReference<Activity>(mainActivity);
    // All modules share the same reference. If any of these calls throws, mIsInitialized
    // stays false.
    NoodleXLocalization.init(mActivity);
    // NoodleXOBB.init reads the version code through NoodleXNative, so NoodleXNative comes first.
    NoodleXNative.init(mActivity);
    NoodleXOBB.init(mActivity);
    NoodleXFlurry.init(mActivity);
    NoodleXGPGS.init(mActivity);
    NoodleXNews.init(mActivity);
    mIsInitialized = true;
    Log.d(TAG, "NoodleXBridge initialization complete!");
  }
  
  /**
   * Only init sets this flag and nothing in this class clears it, so it stays true after
   * onDestroy.
   */
  public static boolean IsInitialized() {
	  return mIsInitialized;
  }
  
  /**
   * savedInstanceState is ignored; every onCreate, including one after a configuration change,
   * runs the full init again with the new activity.
   */
  public static void onCreate(Bundle savedInstanceState, Activity mainActivity) {
    init(mainActivity);
  }
  /**
   * NoodleXGPGS and NoodleXNative receive resume; only NoodleXGPGS receives pause. Flurry sessions
   * follow onStart and onStop instead.
   */
  public static void onResume() {
    NoodleXGPGS.onResume();
    NoodleXNative.onResume();
  }
  public static void onPause() {
    NoodleXGPGS.onPause();
  }
  /**
   * Nothing is released here; modules keep their weak references until the next init replaces
   * them.
   */
  public static void onDestroy() {
  }

  /**
   * The Flurry session opens before NoodleXOBB is started; onStop reverses part of this by ending
   * the Flurry session before stopping NoodleXOBB.
   */
  public static void onStart() {
    NoodleXFlurry.onStart();
    NoodleXOBB.onStart();
  }
  public static void onStop() {
    // NoodleXGPGS is stopped first, ahead of the Flurry session end and the NoodleXOBB stop.
    NoodleXGPGS.onStop();
    NoodleXFlurry.onStop();
    NoodleXOBB.onStop();
  }
  /**
   * No module state is written to the bundle.
   */
  public static void onSaveInstanceState(Bundle outState) {}

  /**
   * Every result, whatever its request code, is forwarded to NoodleXGPGS only.
   */
  public static void onActivityResult(int requestCode, int responseCode, Intent data) {
    NoodleXGPGS.onActivityResult(requestCode, responseCode, data);
  }

  /**
   * Grant results are not passed to any module from this method.
   */
  public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
  }

	public static void onWindowFocusChanged(boolean hasFocus) {
    NoodleXNative.onWindowFocusChanged(hasFocus);
  }

  /**
   * The advertising ID is read from NoodleXNative before it is handed to Flurry; whatever
   * NoodleXNative returns goes to Flurry unchanged.
   */
  public static void findAndSetUserID() {
    String userId = NoodleXNative.getAdvertisingID();
    NoodleXFlurry.setUserId(userId);
  }

  /**
   * The key doubles as the event name: setUserProperty("level", "5") logs an event named "level"
   * with the one-entry map {level=5}.
   */
  public static void setUserProperty(String key, String value) {
    HashMap<String,String> hm = new HashMap<String,String>();
    hm.put(key,value);
    NoodleXFlurry.logEvent(key,hm);
  }

  /**
   * A null map is accepted; NoodleXFlurry then logs the event without parameters.
   */
  public static void logEvent(String eventName, HashMap<String, String> eventProperties) {
    NoodleXFlurry.logEvent(eventName, eventProperties);
  }

  /**
   * The count is kept by NoodleXNative; this call only reads it.
   */
  public static int getLaunchCount() {
    return NoodleXNative.getLaunchCount();
  }


  public static void shareText (String message) {
    NoodleXNative.shareText(message);
  }

  public static void shareImageWithText (String imageFileName, String message) {
    NoodleXNative.shareImageWithText(imageFileName, message);
  }

  public static String getPhotosDirectory() {
    return NoodleXNative.getPhotosDirectory();
  }

  public static void openURL(String url) {
    NoodleXNative.openURL(url);
  }

  public static String getVersionNumber() {
    return NoodleXNative.getVersionNumber();
  }

  public static int getVersionCode() {
    return NoodleXNative.getVersionCode();
  }

  /**
   * Each callback is handed to NoodleXNative unchanged, one per button, in the same order as the
   * button texts.
   */
  public static void showOneButtonPopup(String title, String message, String buttonText, Callable<Void> button1Callback) {
    NoodleXNative.showOneButtonPopup(title, message, buttonText, button1Callback);
  }
  public static void showTwoButtonPopup(String title, String message, String button1Text, String button2Text, Callable<Void> button1Callback, Callable<Void> button2Callback) {
    NoodleXNative.showTwoButtonPopup(title, message, button1Text, button2Text, button1Callback, button2Callback);
  }
  public static void showThreeButtonPopup(String title, String message, String button1Text, String button2Text, String button3Text, Callable<Void> button1Callback, Callable<Void> button2Callback, Callable<Void> button3Callback) {
    NoodleXNative.showThreeButtonPopup(title, message, button1Text, button2Text, button3Text, button1Callback, button2Callback, button3Callback);
  }

  public static void showToast(String message) {
    NoodleXNative.showToast(message);
  }

  /**
   * permissionInt goes to NoodleXNative as is; NOODLEX_WRITE_EXTERNAL_STORAGE is the identifier
   * declared in this class.
   */
  public static void requestPermission(int permissionInt){
    NoodleXNative.requestPermission(permissionInt);
  }

  public static boolean havePermission(int permissionInt){
    return NoodleXNative.havePermission(permissionInt);
  }

  /**
   * The callback is stored by NoodleXNative; a later call passes a new one.
   */
  public static void setPermissionCompleteCallback(Callable<Void> callback){
    NoodleXNative.setPermissionCompleteCallback(callback);
  }

  public static void setImmersiveMode() {
    NoodleXNative.setImmersiveMode();
  }

  public static void keepScreenOn() {
    NoodleXNative.keepScreenOn();
  }

  /* NoodleXOBB
  *
  */
  public static boolean obbExists() { return NoodleXOBB.obbExists(); }

  /**
   * Path, existence and readiness all come from NoodleXOBB state set up by its init with the
   * shared activity.
   */
  public static String getObbPath() { return NoodleXOBB.getObbPath(); }

  /**
   * Each of these four setters hands its callback to NoodleXOBB unchanged; the bridge keeps no
   * copy.
   */
  public static void setObbDownloadStartedCallback(Callable<Void> callback) {
    NoodleXOBB.setObbDownloadStartedCallback(callback);
  }

  public static void setObbDownloadProgressCallback(Callable<Void> callback) {
    NoodleXOBB.setObbDownloadProgressCallback(callback);
  }

  public static void setObbDownloadCompleteCallback(Callable<Void> callback) {
    NoodleXOBB.setObbDownloadCompleteCallback(callback);
  }

  public static void setObbPreparedCallback(Callable<Void> callback) {
    NoodleXOBB.setObbPreparedCallback(callback);
  }

  public static boolean obbReady() {
    return NoodleXOBB.obbReady();
  }

  /**
   * The returned int is whatever NoodleXOBB reports; it is not mapped onto the status codes here.
   */
  public static int getObbDownloadState() {
    return NoodleXOBB.getObbDownloadState();
  }

  /**
   * Progress, total, percent, speed and time remaining are each read separately from NoodleXOBB,
   * so two calls may see different moments of the download.
   */
  public static long getObbDownloadProgress() {
    return NoodleXOBB.getObbDownloadProgress();
  }

  public static long getObbDownloadTotal() {
    return NoodleXOBB.getObbDownloadTotal();
  }

  public static float getObbDownloadPercent() {
    return NoodleXOBB.getObbDownloadPercent();
  }

  public static float getObbDownloadSpeed() {
    return NoodleXOBB.getObbDownloadSpeed();
  }

  public static long getObbDownloadTimeRemaining() {
    return NoodleXOBB.getObbDownloadTimeRemaining();
  }

  public static void prepareObb() {
      NoodleXOBB.prepareObb();
  }

  /**
   * These one-line wrappers rename the NoodleXOBB calls, for example getObbInputStreamForFile
   * forwards to NoodleXOBB.getInputStreamForFile with the same path.
   */
  public static InputStream getObbInputStreamForFile(String filepath) { return NoodleXOBB.getInputStreamForFile(filepath); }

  public static byte[] getObbBytesForFile(String filepath) { return NoodleXOBB.getBytesForFile(filepath); }

  public static long getObbOffsetForFile(String filepath) { return NoodleXOBB.getOffsetForFile(filepath); }

  public static File extractObbFile(String filepath, String outputDirectory) { return NoodleXOBB.extractFile(filepath, outputDirectory); }

  public static void extractEntireObb(String outputDirectory) {
    NoodleXOBB.extractEntireObb(outputDirectory);
  }

  public static void deleteObb() {
    NoodleXOBB.deleteObb();
  }

  /*
  * NoodleXGPGS
  */
  public static void setAuthenticateCompleteCallback(Callable<Void> callback) {
    // The callback is stored by NoodleXGPGS; authenticateGPGS below starts sign-in separately.
    NoodleXGPGS.setAuthenticateCompleteCallback(callback);
  }

  public static void authenticateGPGS() {
    NoodleXGPGS.authenticate();
  }

  public static Boolean isAuthenticatedGPGS() {
    return NoodleXGPGS.isAuthenticated();
  }

  public static void handleSignInSignOutGPGS() {
    NoodleXGPGS.handleSignInSignOut();
  }

  public static void handleViewAchievements() {
    NoodleXGPGS.handleViewAchievements();
  }

  public static void handleUnlockAchievement(String achievementId) {
    NoodleXGPGS.handleUnlockAchievement(achievementId);
  }

  public static void handleIncrementAchievement(String achievementId, int incrementNum) {
    NoodleXGPGS.handleIncrementAchievement(achievementId, incrementNum);
  }

  public static String getCloudSaveString() {
    return NoodleXGPGS.getCloudSaveString();
  }

  public static void setCloudLoadCallback(Callable<Void> callback) {
    NoodleXGPGS.setCloudLoadCallback(callback);
  }

  /**
   * slot is passed as a boxed Integer without unboxing here, so a null slot reaches NoodleXGPGS as
   * null.
   */
  public static void loadFromCloud(Integer slot) {
    NoodleXGPGS.loadFromCloud(slot);
  }

  /**
   * forceSave is forwarded as given together with the slot and data.
   */
  public static void saveToCloud(Integer slot, String data, boolean forceSave) {
    NoodleXGPGS.saveToCloud(slot, data, forceSave);
  }

  /*
  * NoodleNews APIs
  */

  public static void showCreative() {
    // Forwards to NoodleXNews.showNoodleNewsCreative, whose name differs from this method's.
    NoodleXNews.showNoodleNewsCreative();
  }

  public static void showMoreGames() {
    NoodleXNews.showMoreGames();
  }

  public static boolean noodlenewsMuteAudio() {
    return NoodleXNews.noodlenewsMuteAudio();
  }

  /**
   * The callback is handed to NoodleXNews unchanged.
   */
  public static void setCreativesCallable(Callable<Void> callback) {
    NoodleXNews.setCreativesCallable(callback);
  }

  /* Localization/Messaging
  *
  */

  public static String getLanguageCode() {
    return NoodleXLocalization.getLanguageCode();
  }

  public static String getCountryCode() {
    return NoodleXLocalization.getCountryCode();
  }

  public static String getLocalizationCode() {
    return NoodleXLocalization.getLocalizationCode();
  }

  /**
   * The key is looked up by NoodleXLocalization.getMessage under its current localization.
   */
  public static String getLocalizedMessage(String key) {
    return NoodleXLocalization.getMessage(key);
  }

  public static void setLocalization(String localizationCode) {
    NoodleXLocalization.setLocalization(localizationCode);
  }
  /**
   * The argument goes unchanged to NoodleXLocalization.setGameLocalizations.
   */
  public static void setGameLocalizationFile(String localizationCode) {
    NoodleXLocalization.setGameLocalizations(localizationCode);
  }

  /*
  * Private vars
  */

  private static WeakReference<Activity> mActivity;
  /**
   * Starts false and is set only at the end of init.
   */
  private static boolean mIsInitialized;

  /*
  * Private constants
  */

  private static final int INTERSTITIAL_FREE_PASSES = 10;
  /**
   * 2 * 60 * 1000 = 120000 milliseconds, that is two minutes.
   */
  private static final int MILLIS_BETWEEN_INTERSTITIAL_ADS = 2 * 60 * 1000;


}
