package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;

/**
* Handles communication with Google Games. Used for both GPGS achievements/authentication
* and Google Cloud Saves.
*/
public class NoodleXGPGS implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

	private static ArrayList<Achievement> achievements;


	public static class Achievement
	{
		String name;
		String id;


		public Achievement(String newName, String newId)
		{
			name = newName;
			id = newId;
		}
	}
	public static NoodleXGPGS mInstance;
	private static GoogleApiClient mGoogleApiClient;
	private static WeakReference<Activity> mActivity;
	private static final String RESOLVING_STATE = "resolving_error";
	private static final int RC_SIGN_IN = 9001, REQUEST_ACHIEVEMENTS = 9002;

	private static final String xmlFileName = "noodlexachievements";
	private static final String achievementsRecord = "unlockedAchievements";
	private static boolean mResolvingConnectionFailure = false;
	private static Callable<Void> authenticateCompleteCallback, cloudLoadGameCallback;
	public static boolean signInForAchievements = false; // This allows NoodleXGPGS to know if an achievement triggered the sign in process.
	private static String signInPref = "noodleXAutoLogin";
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor prefEditor;

	// * CLOUD SAVE GLOBALS * //
	private static byte[] mCloudSaveData, mLocalSaveData;
	private static String mCloudSaveString; // Save data string
	private static String mCloudSaveStored; // Store the save in the event that we can't save to cloud yet
	private static Integer mCloudSaveStoredIndex; // The slot that the stored save is for
	private static Snapshot mSnapshot;
	private static long mLastCloudSave = 0;		// Used to limit saves
	private static long mCloudSaveLimit = 6000;	// Defines the amount of delay between cloud saves in milliseconds
	private static boolean mShouldForceSave = false; // Set when a save was deferred and still has to be written


	private static int resolveAttempts = 5;
	private static String mSnapshotKey = "snapshot_"; // The key for this game's save file.


	public static void init(WeakReference<Activity> activity)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Initializing NoodleXGPGS...");
		// A second init keeps the first activity reference and client.
		if(mInstance != null)
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ GPGS already initialized.");
			return;
		}
		mActivity = activity;
		// The instance must exist before the builder, which registers it for the connection
		// callbacks.
		mInstance = new NoodleXGPGS();

		preferences = mActivity.get().getPreferences(Activity.MODE_PRIVATE);
		prefEditor = preferences.edit();
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity.get())
		.addConnectionCallbacks(mInstance)
		.addOnConnectionFailedListener(mInstance)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.build();

		// The list must exist before parsing, since parseAchievements() appends to it.
		achievements = new ArrayList<Achievement>();
		parseAchievements();
		
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ NoodleXGPGS initialization complete!");
	}

	public static void onResume()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ onResume called...");
		// GPGS Stuff.
		if(!mResolvingConnectionFailure)
			if(mGoogleApiClient != null)
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Handling reconnect...");
				if(shouldAutoSignIn() && !mGoogleApiClient.isConnected())
					mGoogleApiClient.connect();
			}
	}

	public static void onStop() {
		// Make sure the data is saved before backgrounding
		forceCloudSave();
	}

	public static void onPause() {
		// Whichever of onPause/onStop comes first.
		forceCloudSave();
	}

	// These methods are a part of the "ConnectionCallbacks" interface,
	// and are called if the sign in attempt succeeds.
	@ Override public void onConnected(Bundle connectionHint)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ API connected...");
		try{
			// The callback runs before the pending achievements window opens and tracked
			// achievements are resent.
			if(authenticateCompleteCallback != null)
				authenticateCompleteCallback.call();
		}catch(Exception e){Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");}
		if(signInForAchievements)
		{
			signInForAchievements = false;
			openAchievementsWindow();
		}
		submitTrackedAchievements(); // Check if there are any achievements to be submitted.
	}

	@ Override public void onConnectionFailed(ConnectionResult connectionResult)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Connection failed. Error: " + connectionResult.toString());
		// The flag keeps repeated failures from starting more than one resolution intent at a
		// time.
		if(!mResolvingConnectionFailure)
		{
			if(shouldAutoSignIn())
				mResolvingConnectionFailure = true;
			if (connectionResult.hasResolution())
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Connection failed. Result has a solution: " + connectionResult.getErrorCode());
				try
				{
					connectionResult.startResolutionForResult(mActivity.get(), RC_SIGN_IN);
				}
				catch (IntentSender.SendIntentException e)
				{
					if(NoodleXBridge.debug)
						Log.d("NoodleX", "GPGS~ Autoresolver did not work...: " + e.toString());
					mGoogleApiClient.connect();
					mResolvingConnectionFailure = false;
				}
			}
			else
			{
				Log.e("NoodleX", "GPGS~ Connection failed. Result does not have a solution...");
				// The authenticate callback still fires on an unresolvable failure, so a caller
				// waiting on it gets an answer.
				try{ if(authenticateCompleteCallback != null)
						authenticateCompleteCallback.call();
				}catch(Exception e){Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");}
				mResolvingConnectionFailure = false;
			}
		}
	}

	// The connection to Google Play services was lost for some reason.
	// We call connect() to attempt to re-establish the connection or get a ConnectionResult that we can attempt to resolve.
	@Override
	public void onConnectionSuspended(int cause)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Connection suspended");
		if(shouldAutoSignIn())
			mGoogleApiClient.connect();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Without init there is no client or preferences to act on.
		if(mInstance == null) // This could mean that init was never called.
		{
			Log.e("NoodleX", "GPGS~ onActivityResult NULL INSTANCE.");
			return;
		}

		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ onActivityResult called...");
		if(requestCode == RC_SIGN_IN)
		{
			mResolvingConnectionFailure = false;
			if(resultCode == Activity.RESULT_OK)
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Conecting via onActivityResult");
					// Clearing the opt-out before connect() makes later resumes reconnect.
					saveAutoSignInPref(true);
					mGoogleApiClient.connect();
			}
			else
			{
				// If the activity is gone, the callback is skipped for failed or cancelled sign
				// in.
				if(mActivity.get() == null)
					return;
				if(resultCode == Activity.RESULT_CANCELED)
				{
					if(NoodleXBridge.debug)
						Log.d("NoodleX", "GPGS~ The Player cancelled the sign in request.");
					saveAutoSignInPref(false);
				}
				else
				{
					Log.e("NoodleX", "GPGS~ Sign in error: " + resultCode);
					saveAutoSignInPref(false);
				}
				
				try{ if(authenticateCompleteCallback != null)
					authenticateCompleteCallback.call();
				}catch(Exception e){Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");}
			}
		}

		if(requestCode == REQUEST_ACHIEVEMENTS)
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ Achievements window was been requested.");
			if(resultCode == 10001) // The player signed out from the achievements UI.
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ The player logged out via Achievements.");
				saveAutoSignInPref(false);
				mGoogleApiClient.disconnect();
			}
		}
	}

	public static void setAuthenticateCompleteCallback(Callable<Void> callback)
	{
		authenticateCompleteCallback = callback;
	}

	public static void authenticate()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Authenticating GPGS...");
		if(mGoogleApiClient == null)
		{
			Log.e("NoodleX", "GPGS~ Client not initialized...");
			try{if(authenticateCompleteCallback != null)
				authenticateCompleteCallback.call();
			}catch(Exception e){Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");}
			return;
		}
		if(shouldAutoSignIn() && !mGoogleApiClient.isConnected()) // Don't auto sign in if we haven't yet, even if the user prefers to.
			mGoogleApiClient.connect();
		else
		{
			try{if(authenticateCompleteCallback != null)
				authenticateCompleteCallback.call();
			}catch(Exception e){Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");}
		}
	}

	public static boolean isAuthenticated()
	{
		if(mGoogleApiClient == null)
			return false;
		return mGoogleApiClient.isConnected();
	}

	public static boolean shouldAutoSignIn()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Checking if should autoSignIn");
		// Auto sign-in is keyed on whether the opt-out entry exists; its stored value is never
		// read.
		if(preferences.contains(signInPref))
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ Should NOT auto sign in.");
			return false; // The player opted out of auto sign in
		}
		else
			if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ SHOULD auto sign in");
		return true;
	}

	public static void saveAutoSignInPref(boolean autoSignIn)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Saving Auto-Signin Pref: " + autoSignIn);
		// true removes the opt-out key, false adds it, and a call that matches the current state
		// leaves it unchanged. apply() writes in the background.
		if(preferences.contains(signInPref) && autoSignIn)
			prefEditor.remove(signInPref);
		else
			if(!preferences.contains(signInPref) && !autoSignIn)
			prefEditor.putInt(signInPref, 1);
		prefEditor.apply();
	}

	/**
	* Could be Sign in or sign out depending on connection status.
	*/
	public static void handleSignInSignOut()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Sign in/out button pressed...");
		if(mGoogleApiClient != null && !mGoogleApiClient.isConnected())
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ Signing in!");
			saveAutoSignInPref(true);
			mGoogleApiClient.connect();
		}
		else
			if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
			{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ Signing out!");
			saveAutoSignInPref(false);
			// signOut needs a connected client, so it comes before disconnect().
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
		else
			Log.e("NoodleX", "GPGS~ Something went wrong with sign in / sign out...");
	}

	public static void handleViewAchievements()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Handling achievements call.");
		// Requires init. Setting signInForAchievements makes onConnected open the window once
		// sign-in completes.
		if(!mGoogleApiClient.isConnected())
		{
			signInForAchievements = true;
			handleSignInSignOut();
		}
		else
			openAchievementsWindow();
	}

	public static void openAchievementsWindow()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Opening achievements window.");
		mActivity.get().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
	}

	/**
	* Handles a request from NoodleXBridge to unlock an achievement by name.
	* The achievement is recorded locally and, while signed in, unlocked; recorded achievements
	* are submitted again the next time the client connects.
	*/
	public static void handleUnlockAchievement(String achievementName)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Handling unlock achievements.");
		if( mGoogleApiClient != null )
		{
			String id = GetAchievementID(achievementName);
			if(id == null)
			{
				Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name " + achievementName);
				return;
			}
			// Recorded before unlocking, also while signed out, so submitTrackedAchievements()
			// sends it on every later connect.
			trackUnlockedAchievement(id);	// Track the achievement incase we need to send it later.
			if(mGoogleApiClient.isConnected())
			{
				Games.setViewForPopups(mGoogleApiClient, mActivity.get().getCurrentFocus());
				Games.Achievements.unlock(mGoogleApiClient, id);
			}
		}
	}


	/**
	* Increments the achievement given the achievementName.
	* @param achievementName The name of the achievement increment.
	* @param increment The amount to increment the achievement.
	*/
	public static void handleIncrementAchievement(String achievementName, int increment)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Handling increment achievement.");
		if( mGoogleApiClient == null || (mGoogleApiClient.isConnected()) )
		{
			String id = GetAchievementID(achievementName);
			if(id == null)
			{
				Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name " + achievementName);
				return;
			}
			Games.setViewForPopups(mGoogleApiClient, mActivity.get().getCurrentFocus());
			Games.Achievements.increment(mGoogleApiClient, id, increment);
		}
	}

	/**
	* Directly sets the progress bar on an achievement given the achievement name.
	* @param achievementName The name of the achievement to set progress.
	* @param numSteps The number of steps completed.
	*/
	public static void setAchievementSteps(String achievementName, int numSteps)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Handling setAchievementSteps achievement.");
		if( mGoogleApiClient == null || (mGoogleApiClient.isConnected()) )
		{
			String id = GetAchievementID(achievementName);
			if(id == null)
			{
				Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name " + achievementName);
				return;
			}
			Games.Achievements.setSteps(mGoogleApiClient, id, numSteps);
		}
	}

	/**
	* Keeps track of an unlocked achievement. Achievements can be tracked between sessions, or if the user needed
	* to sign in.
	*/
	public static void trackUnlockedAchievement(String id)
	{
		Set<String> unlocked;
		if(preferences.contains(achievementsRecord))
			unlocked =  new HashSet<String>(preferences.getStringSet(achievementsRecord, new HashSet<String>())); // Copy, the returned set must not be modified
		else
			unlocked = new HashSet<String>();
		

		// A repeated ID leaves the stored set unchanged.
		if(!unlocked.contains(id))
			unlocked.add( id );
		
		prefEditor.remove(achievementsRecord);
		prefEditor.putStringSet(achievementsRecord, unlocked);
		prefEditor.apply(); // Save the achievements
	}

	/**
	* Submits ALL tracked achievements to GPGS. The tracked achievements are kept, so they are
	* submitted again on every call to this method.
	*/
	public static void submitTrackedAchievements()
	{
		if(preferences.contains(achievementsRecord))
		{
			Set<String> unlocked = preferences.getStringSet(achievementsRecord, new HashSet<String>());
			// Every recorded ID is unlocked again on each call; the record is never cleared.
			for(String currID : unlocked)
			{
				Games.Achievements.unlock(mGoogleApiClient, currID);
			}
		}
		else
			return;
	}

	/**
	* Gets the ID of the achievement given the name, or null if it is not known.
	*/
	public static String GetAchievementID(String name)
	{
		if(achievements == null)
			return null;
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ Getting ID for: " + name);
		// Linear search; the first entry with a matching name wins. Null is returned for an
		// unknown name or before init.
		for(int i = 0; i < achievements.size(); i++)
		{
			Achievement currAchievement = achievements.get(i);
			if(currAchievement.name.equals(name))
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Found achievment!");
				return currAchievement.id;
			}
		}

		Log.e("NoodleX", "GPGS~ Could not find achievement " + name + ". Number of achievements: " + achievements.size());
		return null;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// XML SECTION
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void parseAchievements()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Making xml parser.");
		InputStream inStream = null;
		try {
			Resources resources = mActivity.get().getResources();

			inStream = resources.openRawResource(resources.getIdentifier(xmlFileName, "raw", mActivity.get().getPackageName()));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, null);

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "resources");

			// The loop ends at the first END_TAG seen here, the closing </resources>, because
			// readAchievement() leaves the parser on each </string>.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				String name = parser.getName();
				if (name.equals("string"))
				{
					Achievement newAchievement = readAchievement(parser);
					if(newAchievement != null)
						achievements.add(newAchievement);
				}
				else
					parser.next();
			}
		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ Something went wrong parsing: " + e.toString());
		} finally {
			try { if(inStream != null) inStream.close(); } catch (Exception e) {}
		}
	}
	public static Achievement readAchievement(XmlPullParser parser)
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Reading an achievement.");
		String tag = "", title = "", content = "";

		Achievement newAchievement = null;
		try
		{
			// Throws if the parser is not on a <string> start tag; the catch then returns null.
			parser.require(XmlPullParser.START_TAG, null, "string");
			tag = parser.getName();
			if (tag.equals("string"))
			{
				title = parser.getAttributeValue(null, "name");

				// With text, nextTag() moves to </string>. An empty element goes straight to its
				// end tag, leaving content as "". Either way the parser ends on </string>.
				if (parser.next() == XmlPullParser.TEXT)
				{
					content = parser.getText();
					parser.nextTag();
				}
			}
			// These two entries describe the app rather than achievements, so null is returned and
			// they are not added.
			if(title.equals("app_id") || title.equals("package_name")) // Ignore package name and app id,  only interested in achievements.
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Achievement was app information...");
				return newAchievement;
			}
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ New Achievement: " + title + ", " + content);
			newAchievement = new Achievement(title, content);
		} catch (Exception e)
		{
			Log.e("NoodleX", "GPGS~ Something went wrong reading achievement: " + e.toString() );
		}


		return newAchievement;
	}

	
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// CLOUD SAVES
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static String getCloudSaveString()
	{
		return mCloudSaveString;
	}
	
	public static void setCloudLoadCallback(Callable<Void> callback)
	{
		cloudLoadGameCallback = callback;
	}
	
	public static void setCloudLoadData(Snapshot snapshot)
	{
		try{
			if (snapshot != null)
			{
				mCloudSaveData = snapshot.getSnapshotContents().readFully();
				mCloudSaveString = new String(mCloudSaveData, "UTF-8");
			}
			else
				mCloudSaveString = "";
			
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ Snapshot data: " + mCloudSaveString);
		} catch(Exception e ){Log.e("NoodleX", "GPGS~ CLOUD~ Getting snapshot data exception: " + e.toString()); mCloudSaveString = "";}
		finally // Callback to loading data from cloud with resultant state.
		{
			// Runs in finally, so the load callback fires on success, on a missing snapshot and on
			// a read error. It is called from the background task, not the UI thread. After an
			// exception mCloudSaveString is "", as for a missing snapshot.
			try {
				if(NoodleXGPGS.cloudLoadGameCallback != null)
					NoodleXGPGS.cloudLoadGameCallback.call();
				else
					if(NoodleXBridge.debug)
						Log.w("NoodleX", "GPGS~ CLOUD~ Callable not set correctly!");
			} catch (Exception e) {
				Log.e("NoodleX", "GPGS~ CLOUD~ Callback exception: " + e.toString());
			}
		}
	}

	/**
	 * Loads the snapshot for the given index in the background. After loading is
	 * complete, the cloud load callback is called and the data can be read with
	 * getCloudSaveString().
	 * 
	 * @param snapshotIndex The index of the cloud save to load data from.
	 */
	public static void loadFromCloud(Integer snapshotIndex)
	{
		if (mGoogleApiClient.isConnected())
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ loadFromCloud start. index: " + snapshotIndex);
			// Example: index 2 opens "snapshot_2". When disconnected, nothing loads and the load
			// callback is never called.
			final String snapshotName = NoodleXGPGS.mSnapshotKey + snapshotIndex;
			AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					// createIfNotFound is false, so loading never creates a save; a missing save
					// gives a null snapshot.
					Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mGoogleApiClient, snapshotName, false, 3).await(); // 3: most recently modified
					setCloudLoadData(openResult.getSnapshot());
					if(openResult.getSnapshot() != null)
						Games.Snapshots.discardAndClose(mGoogleApiClient, openResult.getSnapshot());
					return true;
				}
			};
			loadTask.execute();
		}
	}
	
	
	/**
	 * Attempt to save the data to be saved every time activity is onPause or onStop
	 */
	public static void forceCloudSave()
	{
		if(NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ CLOUD~ Force saving...");
		// Only data held back by the throttle is written here, to the slot it was meant for.
		// forceSave=true skips the throttle.
		if(mShouldForceSave)
		{
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ Should force save.");
			saveToCloud(mCloudSaveStoredIndex, mCloudSaveStored, true);
		}
		else
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ Should not force save.");
	}

	/**
	 * Writes the data into the snapshot for the given index, creating it if needed.
	 * Saves requested too soon after the last one are stored and written by forceCloudSave().
	 */
	public static void saveToCloud(Integer snapshotIndex, String saveData, boolean forceSave)
	{
		// While disconnected nothing is written or stored, and an already pending save stays
		// pending with mShouldForceSave still set.
		if (mGoogleApiClient.isConnected())
		{
			final Integer index = snapshotIndex;
			final String data = saveData;
			final String stored = mCloudSaveStored; // The held-back save when this write began
			if(NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ saveToCloud start, index: " + snapshotIndex + "  data: " + saveData);

			// Throttle: a save within mCloudSaveLimit (6000 ms) of the last written one is held
			// back unless forced. Example: last write at t=10000, request at t=14000 gives 4000 <
			// 6000, so it is stored. mLastCloudSave starts at 0, so the first save is never held
			// back.
			if((System.currentTimeMillis() - mLastCloudSave) < mCloudSaveLimit && !forceSave)
			{
				if(NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ CLOUD~ Saving too soon, storing data.");
				// Only one pending save is kept; a later held-back save replaces the earlier data.
				// forceCloudSave() later writes it to the index asked for here.
				synchronized(NoodleXGPGS.class)
				{
					mCloudSaveStored = saveData;
					mCloudSaveStoredIndex = snapshotIndex;
					mShouldForceSave = true;
				}
			}
			else
			{
				AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>()
				{

					@Override
					protected Boolean doInBackground(Void... params)
					{
						boolean fnResult = false;
						if(NoodleXBridge.debug)
							Log.d("NoodleX", "GPGS~ CLOUD~ Getting snapshot! Creating if needed.");
						final String snapshotName = NoodleXGPGS.mSnapshotKey + index;
						// await() blocks until the open finishes, which is why this runs in an
						// AsyncTask and not on the calling thread.
						Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(mGoogleApiClient, snapshotName, true, 3).await(); // 3: most recently modified

						Snapshot snapshot = openResult.getSnapshot();
						if(snapshot != null)
						{
							// This encodes with getBytes() using the platform default charset,
							// while setCloudLoadData() decodes as UTF-8.
							snapshot.getSnapshotContents().writeBytes(data.getBytes());
							SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription("NoodleX Save").build();
							Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange);
							// The throttle clock and pending state are reset only when a snapshot
							// was opened. A failed open leaves any pending save for the next
							// forceCloudSave(), and so does this write for a save held back while
							// it ran, or for one held back for another slot.
							mLastCloudSave = System.currentTimeMillis();
							synchronized(NoodleXGPGS.class)
							{
								if(mCloudSaveStored == stored && index.equals(mCloudSaveStoredIndex))
								{
									mShouldForceSave = false;
									mCloudSaveStored = "";
								}
							}
							fnResult = true;
						}
						else
						{
							if(NoodleXBridge.debug)
								Log.d("NoodleX", "GPGS~ CLOUD~ Could not resolve opening snapshot for saving...");
							// With no snapshot, the result reports only whether the open call
							// itself succeeded.
							fnResult = openResult.getStatus().isSuccess();
						}


						return fnResult;
					}

					@Override
					protected void onPostExecute(Boolean result)
					{
						if(NoodleXBridge.debug)
							Log.d("NoodleX", "GPGS~ Async background save completed, status: " + result);
					}
				};
			saveTask.execute();
			}
		}
	}

}
