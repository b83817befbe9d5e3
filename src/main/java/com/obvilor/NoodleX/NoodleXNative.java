package com.obvilor.NoodleX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/*
   This is a class for utility functions used in NoodleX engine.
 */

public class NoodleXNative {

    /**
     * Every method calls get() on this without a null check, so init must have run with a live
     * activity before any of them is used.
     */
    static WeakReference<Activity> mActivity;                               // A reference to the activity this class is bound to

    private static volatile String advertisingID;

    private static int pendingPermission;                                   // Integer representing the type of permission currently being asked for
    private static Callable<Void> permissionCompleteCallback;               // Callable lambda used after asking for a permission

    private static SharedPreferences preferences;                           // Preferences are used to keep track of certian metrics associated with the user
    private static SharedPreferences.Editor prefEditor;                     // Editor for preferences to make changes (does not apply until committed)

    private static final String launchCount = "NumberOfLaunches";          // A tag associated with the number of launches data

    /*
        Initialize the Noodle X Native code
     */
    public static void init(WeakReference<Activity> activity) {
        // Initialization
        Log.d("NoodleX", "NATIVE~ Initializing NoodleXNative...");
        mActivity = activity;
        advertisingID = "unknown";
        // NO_PERMISSION means no permission request is outstanding. onResume uses any other value
        // to detect a return from the system permission dialog.
        pendingPermission = NoodleXBridge.NO_PERMISSION;

        // Initialize preferences
        preferences = activity.get().getPreferences(Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        // This must come after preferences and prefEditor are set, otherwise the counter only logs
        // and is not incremented.
        incrementLaunchCounter();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "unknown";
                try {
                    // The Play Services ID lookup blocks and refuses to run on the main thread,
                    // which is why it runs on its own thread here.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mActivity.get());
                    if (!info.isLimitAdTrackingEnabled()) {
                        id = info.getId();
                    }else{
                        id = "opt-out";
                    }

                } catch (Exception e) {
                    Log.e("NoodleX", "NATIVE~ Failed to obtain advertising identifier!");
                }
                // This is written only once the lookup thread finishes. Until then
                // getAdvertisingID returns "unknown", which is also kept when the lookup throws.
                // "opt-out" means the user limited ad tracking.
                advertisingID = id;
            }
        });

        thread.start();

        Log.d("NoodleX", "NATIVE~ NoodleXNative initialization complete!");
    }

    public static void onResume() {

        // Check if we have returned from asking for a permission
        if(pendingPermission != NoodleXBridge.NO_PERMISSION) {

            // Reset the requested permission
            pendingPermission = NoodleXBridge.NO_PERMISSION;

            // Debug notification
            if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Back from asking for permission!");

            // Call the permission complete callback (if bound)
            if(permissionCompleteCallback != null) {
                try {
                    permissionCompleteCallback.call();
                } catch (Exception e) {
                    Log.e("NoodleX", "NATIVE~ Permission complete callback failed: " + e.toString());
                }
            }
        }

        // The focus argument is ignored downstream, so this simply reapplies immersive mode and
        // keep-screen-on on every resume.
        onWindowFocusChanged(true);

    }

    /**
     * hasFocus is not read. Both settings are reapplied on every focus change, whether focus was
     * gained or lost.
     */
    public static void onWindowFocusChanged(boolean hasFocus) {
        setImmersiveMode();
        keepScreenOn();
    }

    /*
        Increase the launch counter.
     */
    private static void incrementLaunchCounter() {
        if(preferences == null){
            Log.d("NoodleX", "NATIVE~ Cannot show increment launch counter, preferences not initialized..");
        }else{

            if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Incrementing launch counter");

            // Get the current number of launches, then increment and save
            int currCount = preferences.getInt(launchCount, 0);
            // The pre-increment stores the new count, so the first launch stores 1.
            prefEditor.putInt(launchCount, ++currCount);
            prefEditor.apply();

            // apply() updates the in-memory preferences at once and writes to disk later, so this
            // read already sees the new count.
            if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Number of launches: " + preferences.getInt(launchCount, 0));
        }
    }

    /**
     * Before init has set preferences, this line dereferences null.
     */
    public static int getLaunchCount(){
        return preferences.getInt(launchCount, 0);
    }

    /*
        Share some text about something!
     */
    public static void shareText(String message) {

        // Create the share intent
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Sharing text...");
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        mActivity.get().startActivity(Intent.createChooser(sharingIntent, "Share..."));
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Share intent started.");
    }


    /*
        Share an image with some text for a title
     */
    public static void shareImageWithText(String imgPath, String message) {
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Sharing image...");

        // Create the share intent
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Add the image and text
        Uri screenshotUri;
        if (!imgPath.startsWith("file://")) {
            screenshotUri = Uri.parse("file://" + imgPath);
        } else {
            screenshotUri = Uri.parse(imgPath);
        }
        sharingIntent.setType("image/png");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // An empty message sends only the image, with no text extra.
        if(!message.equals("")){
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        // Start the sharing activity
        mActivity.get().startActivity(Intent.createChooser(sharingIntent, "Share..."));
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Share intent started.");
    }

    public static String getAdvertisingID(){
        return advertisingID;
    }

    /*
        Get the directory where photos are kept on this device
     */
    public static String getPhotosDirectory() {

        // Get the absolute path of the photos directory
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ External photos directory is " + directory);

        return directory;
    }

    /*
       Do things we want to do in a web browser
     */
    public static void openURL(String url) {

        // Launch the browser and show the URL
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Opening URL " + url + "...");
        Uri addressUri = Uri.parse(url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(addressUri);
        mActivity.get().startActivity(webIntent);
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Web intent started.");
    }

    /*
       Get the current version numer
     */
    public static String getVersionNumber(){
        // Returns "" if the package info cannot be read.
        String versionNumber = "";
        try {
            PackageInfo packageInfo = mActivity.get().getPackageManager().getPackageInfo(mActivity.get().getPackageName(), 0);
            if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Version number: " + packageInfo.versionName);
            versionNumber = packageInfo.versionName;
        } catch (Exception e) {
            // Do nothing
        }
        return versionNumber;
    }

    /*
       Get the current version code (bundle version).
     */
    public static int getVersionCode(){
        // Returns 1 if the package info cannot be read.
        int versionCode = 1;
        try{
            PackageInfo packageInfo = mActivity.get().getPackageManager().getPackageInfo(mActivity.get().getPackageName(), 0);
            if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Version code: " + packageInfo.versionCode);
            versionCode = packageInfo.versionCode;
        }catch (Exception ex){
            // do nothing
        }

        return versionCode;
    }

    /*
        Show pop up with one button
     */
    public static void showOneButtonPopup(String title, String message, String button1Text, final Callable<Void> button1Callback) {

        // Variables have to be immutable to be sent to the UI thread
        final String uiTitle = new String(title);
        final String uiMessage = new String(message);
        final String uiButton1Text = new String(button1Text);

        // runOnUiThread only calls run() on the UI thread. The Thread wrapper is never started as
        // a separate thread.
        mActivity.get().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                 new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(uiTitle)
                        .setMessage(uiMessage)


                        .setPositiveButton(uiButton1Text, new DialogInterface.OnClickListener() {
                            // A null callback just closes the dialog. Exceptions from the callback
                            // are logged and do not propagate.
                            public void onClick(DialogInterface dialog, int which) {
                                if(button1Callback != null) {
                                    try {
                                        button1Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button1callback: " + e.toString());
                                    }
                                }
                            }
                        })
                        .show();
            }
        }));
    }

    /*
        Show pop up with two buttons
     */
    public static void showTwoButtonPopup(String title, String message, String button1Text, String button2Text, final Callable<Void> button1Callback, final Callable<Void> button2Callback) {

        // Variables have to be immutable to be sent to the UI thread
        final String uiTitle = new String(title);
        final String uiMessage = new String(message);
        final String uiButton1Text = new String(button1Text);
        final String uiButton2Text = new String(button2Text);

        mActivity.get().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(uiTitle)
                        .setMessage(uiMessage)

                        // A null callback just closes the dialog. Exceptions from the callbacks
                        // are logged and do not propagate.
                        .setPositiveButton(uiButton1Text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(button1Callback != null) {
                                    try {
                                        button1Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button1callback: " + e.toString());
                                    }
                                }
                            }
                        })

                        .setNegativeButton(uiButton2Text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(button2Callback != null) {
                                    try {
                                        button2Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button2callback: " + e.toString());
                                    }
                                }
                            }
                        })
                        .show();
            }
        }));
    }

    /*
           Show pop up with three buttons
        */
    public static void showThreeButtonPopup(String title, String message, final String button1Text, final String button2Text, final String button3Text, final Callable<Void> button1Callback, final Callable<Void> button2Callback, final Callable<Void> button3Callback) {

        // Variables have to be immutable to be sent to the UI thread
        final String uiTitle = new String(title);
        final String uiMessage = new String(message);
        final String uiButton1Text = new String (button1Text);
        final String uiButton2Text = new String (button2Text);
        final String uiButton3Text = new String (button3Text);

        mActivity.get().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {

                // Create the dialog
                final AlertDialog dialog = new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(uiTitle)
                        .setMessage(uiMessage)


                        .setPositiveButton(uiButton1Text, new DialogInterface.OnClickListener() {
                            // Positive, neutral and negative map to buttons 1, 2 and 3. Each null
                            // callback simply dismisses.
                            public void onClick(DialogInterface dialog, int which) {

                                // Did the author add a button1 callback method?
                                if(button1Callback != null) {
                                    try {
                                        button1Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button1callback: " + e.toString());
                                    }
                                }
                            }
                        })

                        .setNeutralButton(uiButton2Text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Did the author add a button2 callback method?
                                if(button2Callback != null) {
                                    try {
                                        button2Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button2callback: " + e.toString());
                                    }
                                }
                            }
                        })

                        .setNegativeButton(uiButton3Text, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Did the author add a button3 callback method?
                                if(button3Callback != null) {
                                    try {
                                        button3Callback.call();
                                    } catch (Exception e) {
                                        Log.e("NoodleX", "NATIVE~ Error in button3callback: " + e.toString());
                                    }
                                }
                            }
                        })
                        .create();

                // Add onshow listener before the dialog shows
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // Stack the buttons vertically if they don't fit side by side
                        verifyButtonWidths(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                    }
                });

                // Show the dialog
                dialog.show();

                // Modify buttons
                try{

                    // If the button's parent is not a LinearLayout, the cast throws, the catch
                    // below swallows it, and the dialog keeps its default button layout.
                    final Button dialogPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    // Set a vertical linear layout to change orientation once size is established
                    LinearLayout parentView = (LinearLayout)dialogPositiveButton.getParent();
                    // This forces the three buttons into a vertical stack right after show,
                    // whatever their widths.
                    parentView.setOrientation(LinearLayout.VERTICAL);

                }catch(Exception e){
                    // Do nothing
                }
            }
        }));
    }

    public static void showToast(String message){
        final String messageText = message;
        final Activity act = mActivity.get();
        act.runOnUiThread( new Runnable() {

            @Override
            public void run() {
                Toast.makeText(act, messageText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This only acts when the button sits directly inside a LinearLayout. A null button or another
     * parent type leaves the dialog untouched.
     */
    public static void verifyButtonWidths(Button dialogButton){
        // Verify that this object is stored in a linear layout
        if(dialogButton != null && dialogButton.getParent() instanceof LinearLayout) {

            final LinearLayout linearLayout = (LinearLayout)dialogButton.getParent();

            // Listen to layout changes so we can eventually remove it
            linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // If there was an actual change (LayoutChange events are sent pretty often)
                    if(right - left > 0) {

                        // Get the parent width as well as the total children width
                        int parentWidth = linearLayout.getWidth();
                        // Spacer views count toward the total too, so a row can be judged too wide
                        // even when the buttons alone would fit.
                        int totalChildWidth = 0;
                        for(int childIter = 0; childIter < linearLayout.getChildCount(); childIter++) {
                            totalChildWidth += linearLayout.getChildAt(childIter).getWidth();
                        }

                        // If the children no longer fit inside the parents bounds, make them vertical
                        if(totalChildWidth > parentWidth) {

                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            // The top padding is dropped once the buttons are stacked. Left, right
                            // and bottom padding are kept.
                            linearLayout.setPadding(linearLayout.getPaddingLeft(), 0, linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());

                            // Iterate through and adjust each layout width to match the parent
                            for(int childIter = 0; childIter < linearLayout.getChildCount(); childIter++) {

                                if(linearLayout.getChildAt(childIter) instanceof Button) {
                                    final Button myButton = (Button)linearLayout.getChildAt(childIter);
                                    // Stacked buttons stretch to the full width with their text
                                    // aligned to the end edge.
                                    myButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                    final LinearLayout.LayoutParams layoutDetails = (LinearLayout.LayoutParams)myButton.getLayoutParams();
                                    layoutDetails.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                    layoutDetails.gravity = Gravity.END;
                                    myButton.setLayoutParams(layoutDetails);

                                } else if(linearLayout.getChildAt(childIter) instanceof Space) {
                                    // Removing a view shifts the later children down one index.
                                    // The post-decrement makes the loop revisit this index, so the
                                    // child after a Space is not skipped.
                                    linearLayout.removeViewAt(childIter--);
                                }

                            }
                        }

                        // Remove the layout change listener
                        linearLayout.removeOnLayoutChangeListener(this);
                    }
                }
            });

        }
    }

    /*
        Request a permission.
     */
    public static void requestPermission(int requestedPermissionInt) {

        // Converting the requested integer to the permission representation
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Requesting a permission...");
        // The integer doubles as the request code passed to requestPermissions.
        final String[] requestedPermission = getPermissionString(requestedPermissionInt);

        // Check that we're actually trying to ask for something (ie it isn't unsupported)
        if (requestedPermission == null) {

            // The requested permission is unimplemented! Just abort and call the callback
            if (permissionCompleteCallback != null) {
                // Unsupported permissions still complete the flow: the callback runs at once, so
                // callers always get a completion.
                try {
                    permissionCompleteCallback.call();
                } catch (Exception e) {
                    Log.e("NoodleX", "NATIVE~ Permission complete callback failed: " + e.toString());
                }
            }

        }else {

            // Check if we have that permission
            if (havePermission(requestedPermissionInt)) {

                // Since we already have permission, just fire off the permission callback
                Log.d("NoodleX", "NATIVE~ Permission has already been granted!");
                // Already-granted permissions skip the system dialog, and the callback runs
                // synchronously on the calling thread.
                if (permissionCompleteCallback != null) {
                    try {
                        permissionCompleteCallback.call();
                    } catch (Exception e) {
                        Log.e("NoodleX", "NATIVE~ Permission complete callback failed: " + e.toString());
                    }
                }
            } else {

                // This is set before the request so that the next onResume, after the system
                // dialog closes, sees a pending request and runs the callback.
                pendingPermission = requestedPermissionInt;
                // Ask for the permission
                ActivityCompat.requestPermissions(mActivity.get(),
                        requestedPermission, requestedPermissionInt);

                if (NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Permission successfully requested!");
            }
        }
    }

    /**
     * The request code and grant results are not read. The callback has to call havePermission
     * itself to learn the outcome.
     */
    public static void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // The permission request has finished
        if (permissionCompleteCallback != null) {
            try {
                permissionCompleteCallback.call();
            } catch (Exception e) {
                Log.e("NoodleX", "NATIVE~ Permission complete callback failed: " + e.toString());
            }
        }
    }

    /*
        Returns true if we have already been granted a permission
     */
    public static boolean havePermission(int requestedPermissionInt) {

        // An unmapped integer gives false. Below API 23 the answer is always true. Otherwise only
        // the first permission string in the array is checked.
        boolean weHavePermission;

        // Converting the requested integer to the permission representation
        if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Checking if we have a permission...");
        final String[] requestedPermission = getPermissionString(requestedPermissionInt);

        // Check if the requested permission is valid
        if(requestedPermission == null) {

            // Since it isn't a valid permission, just assume we can't do that
            weHavePermission = false;

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Permissions before Marshmallow are granted at install time
            weHavePermission = true;

        } else {

            int permissionCheck = ContextCompat.checkSelfPermission(mActivity.get(), requestedPermission[0]);
            weHavePermission = permissionCheck == PackageManager.PERMISSION_GRANTED;
        }

        return weHavePermission;
    }

    /*
        Bind a method to be called when the user finishes a permission request
     */
    public static void setPermissionCompleteCallback(Callable<Void> newPermissionCompleteCallback) {
        // One shared callback serves every request, so setting a new one replaces the previous
        // one, including for a request still pending. Null disables the notification.
        permissionCompleteCallback = newPermissionCompleteCallback;
    }

    /*
        Return the Android permission representation of an integer representing that permission.
     */
    private static String[] getPermissionString(int requestedPermissionInt) {
        String[] permissionStrings;
        // Only NOODLEX_WRITE_EXTERNAL_STORAGE is mapped, to the external-storage write permission. Every other value returns
        // null, which callers treat as unsupported.
        switch(requestedPermissionInt) {
            case NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE:
                permissionStrings = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                break;
            default :

                // The developer has created an unimplemented permission! We can't use this.
                if(NoodleXBridge.debug) Log.d("NoodleX", "NATIVE~ Requested permission is not implemented!");
                permissionStrings = null;
        }
        return permissionStrings;
    }

    /*
        Set full immersive mode on the current activity
            This should remove the navigation bar cross-platform so we know that the entire screen
            is safe to draw in.
     */
    public static void setImmersiveMode() {

        final Activity act = mActivity.get();

        // Set to immersive mode sticky full screen (unless you swipe to show navigation bar)
        act.runOnUiThread(new Runnable() {
            public void run() {
                // KitKat is the first level with the sticky immersive flag. Older versions get
                // only the fullscreen and layout flags, so the navigation bar is not hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    act.getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    );
                } else {
                    act.getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        });
    }

    /*
        Keeps the screen from turning to sleep (should call when resuming).
     */
    public static void keepScreenOn() {

        final Activity act = mActivity.get();

        // Keep the screen on at all times
        act.runOnUiThread(new Runnable() {
            public void run() {
                // This only adds the flag and nothing here clears it, so the screen stays on for
                // the whole life of the activity window.
                act.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

    }


}
