package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class NoodleXLocalization
{
	private static WeakReference<Activity> mActivity;
	
	private static HashMap<String, String> mNoodleXCurrentLocalization;
	private static HashMap<String, HashMap<String, String>> mNoodleXLocalizationMap;
	private static String[] mNoodleXLocalizationKeys;
	private static String mNoodleXCurrentLocalizationCode;
	private static HashMap<String, String> mGameCurrentLocalization;
	private static HashMap<String, HashMap<String, String>> mGameLocalizationMap;
	private static String[] mGameLocalizationKeys;
	private static String mGameCurrentLocalizationCode;

	private static Resources mResources;

	private static String mDefaultLanguage = "en";
	private static String mGameName = "The Game!";
	
	public static void init(WeakReference<Activity> activity)
	{
		if(NoodleXBridge.debug) Log.d("NoodleX", "GPGS~ Initializing NoodleXLocalization...");

		mActivity = activity;
		mNoodleXCurrentLocalization = new HashMap<String, String>();
		mNoodleXLocalizationMap = new HashMap<String, HashMap<String, String>>();
		// The activity behind the weak reference must still be alive here and in
		// setGameLocalizations, or get() returns null.
		mResources = mActivity.get().getResources();
		
		try {
			PackageManager pManager = mActivity.get().getApplication().getApplicationContext().getPackageManager();
			ApplicationInfo appInfo = pManager.getApplicationInfo(mActivity.get().getPackageName(), 0);
			// If the label lookup fails, "The Game!" stays as the text that replaces <GAME>.
			mGameName = pManager.getApplicationLabel(appInfo).toString();
		}
		catch(Exception e) {
			Log.d("NoodleX", "GPGS~ Error getting app info: " + e.toString());
		}
		
		try {
			// load in our localizations from tab separated file into hashmaps
			InputStream inStreamNoodleX = mResources.openRawResource(mResources.getIdentifier("noodlexlocalizations", "raw", mActivity.get().getPackageName()));
			// This reader uses the platform default charset, which is UTF-8 on Android.
			InputStreamReader streamReaderNoodleX = new InputStreamReader(inStreamNoodleX);
			BufferedReader buffReaderNoodleX = new BufferedReader(streamReaderNoodleX);
			
			// setup our hashmap of localizations, one hashmap inside hash map for each language
			String currLine = buffReaderNoodleX.readLine();
			// Column 0 of the header is the key column, so slot 0 of the key array stays null and
			// languages start at index 1. For example, "KEY\ten\tfr" gives keys [null, "en",
			// "fr"].
			String[] splitLine = currLine.split("\t");
			mNoodleXLocalizationKeys = new String[splitLine.length];
			for(int i = 1; i < splitLine.length; i++) {
				mNoodleXLocalizationKeys[i] = splitLine[i];
				mNoodleXLocalizationMap.put(splitLine[i], new HashMap<String, String>());
			}
		
			// fill the hashmaps with their keys and values for each language
			currLine = buffReaderNoodleX.readLine();
			while(currLine != null) {
				splitLine = currLine.split("\t");
				// A row must not have more cells than the header, or the key lookup runs past the
				// array and the exception ends loading for all later rows. split drops trailing
				// empty cells, so a row ending in blank cells leaves those languages without that
				// key.
				for(int i = 1; i < splitLine.length; i++) {
					HashMap<String, String> currLanguage = mNoodleXLocalizationMap.get(mNoodleXLocalizationKeys[i]);
					currLanguage.put(splitLine[0], splitLine[i]);
				}
				
				currLine = buffReaderNoodleX.readLine();
			}
		
			inStreamNoodleX.close();
			
			for(int k = 1; k < mNoodleXLocalizationKeys.length; k++) {
				HashMap<String,String> currLanguage = mNoodleXLocalizationMap.get(mNoodleXLocalizationKeys[k]);
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Language: " + mNoodleXLocalizationKeys[k]);
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Current Map: " + currLanguage.toString());
			}
			
			// This needs an "en" column. Without one the current map is null and getMessage
			// throws.
			mNoodleXCurrentLocalization = mNoodleXLocalizationMap.get(mDefaultLanguage);
		}
		catch(Exception e) {
			Log.d("NoodleX", "LOCALIZATION~ Error setting up NoodleX localization Hashmap: " + e.toString());
		}
	}
	
	public static String getMessage(String key)
	{
		String message = "";
		// The NoodleX table is checked before the game table, so a key present in both always
		// returns the NoodleX text. Only NoodleX text gets <GAME> replaced. An unknown key returns
		// "" rather than null.
		if(mNoodleXCurrentLocalization.containsKey(key)) {
			message = mNoodleXCurrentLocalization.get(key);
			message = message.replace("<GAME>", mGameName);
		}
		else if(mGameCurrentLocalization != null && mGameCurrentLocalization.containsKey(key)) {
			message = mGameCurrentLocalization.get(key);
		}
		else {
			if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Invalid message key: " + key);
		}
		
		return message;
	}
	
	public static void setLocalization(String language)
	{	
		if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ setLocalization start: " + language);

		// For "ru-KO" this gives "ru". If there is no "ru-KO" column but there is a "ru" one, the
		// last branch picks "ru". "en-" from an empty country also splits to "en", because
		// trailing empty parts are dropped.
		String[] splitLanguage = language.split("-");
		String languageCode = splitLanguage[0];
		
		// The checks run in order: exact code first, then the other-dialect search when the base
		// is missing, otherwise the base code itself.
		if(mNoodleXLocalizationMap.containsKey(language)) {
			mNoodleXCurrentLocalization = mNoodleXLocalizationMap.get(language);
			mNoodleXCurrentLocalizationCode = language;
			if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Setting localization: " + language);
		}
		else if(!mNoodleXLocalizationMap.containsKey(languageCode)) {
			// exact language code and dialect does not exist, so use another dialect if exists
			boolean alternativeFound = false;
			// loop through all languages to find a partial match, skipping the key column
			for(int i = 1; i < mNoodleXLocalizationKeys.length; i++) {
				String[] splitKey = mNoodleXLocalizationKeys[i].split("-");
				// if current language and current key are both non Chinese and match
				if(!languageCode.equals("zh") && splitKey[0].equals(languageCode)) {
					alternativeFound = true;
					if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Using alternative dialect: " + mNoodleXLocalizationKeys[i]);
					mNoodleXCurrentLocalization = mNoodleXLocalizationMap.get(mNoodleXLocalizationKeys[i]);
					mNoodleXCurrentLocalizationCode = mNoodleXLocalizationKeys[i];
					break;
				}
			}
			// unable to find found a match, so set to default language
			if(!alternativeFound) {
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Setting localization to Default: " + mDefaultLanguage);
				mNoodleXCurrentLocalization = mNoodleXLocalizationMap.get(mDefaultLanguage);
				mNoodleXCurrentLocalizationCode = mDefaultLanguage;
			}
		}
		else {
			// we found a row with the exact base language and no dialect is present at all
			mNoodleXCurrentLocalization = mNoodleXLocalizationMap.get(languageCode);
			mNoodleXCurrentLocalizationCode = languageCode;
			if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Setting localization, no find dialect: " + languageCode);
		}

		// apply the same selection to the game-side localizations, if loaded
		if(mGameLocalizationMap != null && mGameLocalizationKeys != null) {
			if(mGameLocalizationMap.containsKey(language)) {
				mGameCurrentLocalization = mGameLocalizationMap.get(language);
				mGameCurrentLocalizationCode = language;
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Setting localization: " + language);
			}
			else if(!mGameLocalizationMap.containsKey(languageCode)) {
				// exact language code and dialect does not exist, so use another dialect if exists
				boolean alternativeFound = false;

				// loop through all languages to find a partial match, skipping the key column
				for(int i = 1; i < mGameLocalizationKeys.length; i++) {
					String[] splitKey = mGameLocalizationKeys[i].split("-");
					// if current language and current key are both non Chinese and match
					if(!languageCode.equals("zh") && splitKey[0].equals(languageCode)) {
						alternativeFound = true;
						if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Using alternative dialect: " + mGameLocalizationKeys[i]);
						mGameCurrentLocalization = mGameLocalizationMap.get(mGameLocalizationKeys[i]);
						mGameCurrentLocalizationCode = mGameLocalizationKeys[i];
						break;
					}
				}
				// unable to find found a match, so set to default language
				if(!alternativeFound) {
					if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Setting localization to Default: " + mDefaultLanguage);
					mGameCurrentLocalization = mGameLocalizationMap.get(mDefaultLanguage);
					mGameCurrentLocalizationCode = mDefaultLanguage;
				}
			}
			else {
				// we found a row with the exact base language and no dialect is present at all
				mGameCurrentLocalization = mGameLocalizationMap.get(languageCode);
				mGameCurrentLocalizationCode = languageCode;
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Setting localization, no find dialect: " + languageCode);
			}
		}
	}

	public static String getLocalizations()
	{
		// Both codes are null until setLocalization has run, because init only sets the map and
		// not the code.
		return "NoodleX: " + mNoodleXCurrentLocalizationCode + "  Game: " + mGameCurrentLocalizationCode;
	}
	
	public static String getNoodleXLocalization()
	{
		return mNoodleXCurrentLocalizationCode;
	}
	
	public static String getGameLocalization()
	{
		return mGameCurrentLocalizationCode;
	}

	public static String getLanguageCode()
	{
		String code = Locale.getDefault().getLanguage();
		if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Device language: " + code);
		return code;
	}
	
	public static String getCountryCode()
	{
		String code = Locale.getDefault().getCountry();
		if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Country code: " + code);
		return code;
	}
	
	public static String getLocalizationCode()
	{
		// Language and country are joined with "-", for example "en" and "US" give "en-US". An
		// empty country gives "en-", which setLocalization still resolves through the base code.
		String code = getLanguageCode() + "-" + getCountryCode();
		if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ Localization code: " + code);
		return code;
	}
	
	public static void setGameLocalizations(String fileName)
	{
		try {
			// load in our localizations from tab separated file into hashmaps
			mGameCurrentLocalization = new HashMap<String, String>();
			mGameLocalizationMap = new HashMap<String, HashMap<String, String>>();
			
			// If the raw resource is absent, getIdentifier returns 0 and openRawResource throws.
			// The catch below only logs it.
			InputStream inStreamGame = mResources.openRawResource(mResources.getIdentifier(fileName, "raw", mActivity.get().getPackageName()));
			InputStreamReader streamReaderGame = new InputStreamReader(inStreamGame);
			BufferedReader buffReaderGame = new BufferedReader(streamReaderGame);
			
			// setup our hashmap of localizations, one hashmap inside hash map for each language
			String currLine = buffReaderGame.readLine();
			String[] splitLine = currLine.split("\t");
			mGameLocalizationKeys = new String[splitLine.length];
			for(int i = 1; i < splitLine.length; i++) {
				mGameLocalizationKeys[i] = splitLine[i];
				mGameLocalizationMap.put(splitLine[i], new HashMap<String, String>());
			}
		
			// fill the hashmaps with their keys and values for each language
			currLine = buffReaderGame.readLine();
			while(currLine != null) {
				splitLine = currLine.split("\t");
				for(int i = 1; i < splitLine.length; i++) {
					HashMap<String, String> currLanguage = mGameLocalizationMap.get(mGameLocalizationKeys[i]);
					currLanguage.put(splitLine[0], splitLine[i]);
				}
				
				currLine = buffReaderGame.readLine();
			}
		
			inStreamGame.close();
			
			for(int k = 1; k < mGameLocalizationKeys.length; k++) {
				HashMap<String,String> currLanguage = mGameLocalizationMap.get(mGameLocalizationKeys[k]);
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Language: " + mGameLocalizationKeys[k]);
				if(NoodleXBridge.debug) Log.d("NoodleX", "LOCALIZATION~ GS~ Current Map: " + currLanguage.toString());
			}
			
			// Loading always resets the game side, and its code, to the default language. It does
			// not keep the language already chosen, so call setLocalization again afterwards to
			// match the NoodleX side.
			mGameCurrentLocalization = mGameLocalizationMap.get(mDefaultLanguage);
			mGameCurrentLocalizationCode = mDefaultLanguage;
		}
		catch(Exception e) {
			Log.d("NoodleX", "LOCALIZATION~ Error setting up Game-Side Localization Hashmap: " + e.toString());
		}
	}
	
	
	
	// *****************************************************************************************************************
	// TEST	METHODS
	// *****************************************************************************************************************
	
	public static void testSetLocalization()
	{
		// test if we set to a valid existing localization
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to existing language: fr");
		// The test methods only write results to the log, so each "get localization" line there is
		// the expected value to compare by eye.
		setLocalization("fr");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: fr");
		Log.d("NoodleX", getLocalizations());

		// test if we set to a language with wrong dialect
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to language without correct dialect: ru-KO");
		setLocalization("ru-KO");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: ru");
		Log.d("NoodleX", getLocalizations());

		// test if we set to a chinese dialect that does not exist
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to language non existant chinese dialect, default to english: zh-YT");
		setLocalization("zh-YT");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: en");
		Log.d("NoodleX", getLocalizations());

		// test if we set to an invalid non existant language, no language not even the base
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to non existing dialect nor base: lo");
		setLocalization("lo");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: en");
		Log.d("NoodleX", getLocalizations());
	}
	
	public static void testGetMessage()
	{
		// test if we set to English and get messages
		Log.d("NoodleX", "LOCALIZATION~ TEST~ Set language to English: en");
		setLocalization("en");
		
		// test getting a message when it exists
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key: NC_NoInternet");
		Log.d("NoodleX", getMessage("NC_NoInternet"));

		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message containing <GAME> key: NC_PermissionRequiredRun");
		Log.d("NoodleX", getMessage("NC_PermissionRequiredRun"));
		
		// test getting a message when it does not exist
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message with invalid key: Derp");
		Log.d("NoodleX", getMessage("Derp"));
		
		// test if we set to Korean and get messages
		Log.d("NoodleX", "LOCALIZATION~ TEST~ Set language to Korean: ko");
		setLocalization("ko");
		
		// test getting a message when it exists
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key: NoInternet");
		Log.d("NoodleX", getMessage("NC_NoInternet"));
		
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message containing <GAME> key: NC_PermissionRequiredRun");
		Log.d("NoodleX", getMessage("NC_PermissionRequiredRun"));
	}
	
	public static void testSetGameLocalization()
	{
		// first set up our game localizations
		setGameLocalizations("testlocalizations");

		// test getting a message when it exists in both games and noodlex at that langauge
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to existing in both game and noodlex: fr");
		setLocalization("fr");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: fr and fr");
		Log.d("NoodleX", getLocalizations());
		
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in NoodleX: NC_NoInternet");
		Log.d("NoodleX", getMessage("NC_NoInternet"));

		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in Game: TestLerp");
		Log.d("NoodleX", getMessage("TestLerp"));

		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in Game does not exist: TestGerp");
		Log.d("NoodleX", getMessage("TestGerp"));
		
		// test if we set to a language with wrong dialect in NoodleX but has this language in Game
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to language without correct dialect for NoodleX but with Game: ru-KO");
		setLocalization("ru-KO");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: ru and ru-KO");
		Log.d("NoodleX", getLocalizations());
		
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in NoodleX: NC_PermissionRequiredRun");
		Log.d("NoodleX", getMessage("NC_PermissionRequiredRun"));

		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in Game: TestDerp");
		Log.d("NoodleX", getMessage("TestDerp"));

		// test if we set to a chinese dialect in NoodleX that does not have in Game
		Log.d("NoodleX", "LOCALIZATION~ TEST~ set to Chinese dialect that in NoodleX, not in Game: zh-TW");
		setLocalization("zh-TW");
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get localization: zh-TW and en");
		Log.d("NoodleX", getLocalizations());
		
		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in NoodleX: NC_NoInternet");
		Log.d("NoodleX", getMessage("NC_NoInternet"));

		Log.d("NoodleX", "LOCALIZATION~ TEST~ get message for existing key in Game that exist: TestHerp");
		Log.d("NoodleX", getMessage("TestHerp"));
	}
}
