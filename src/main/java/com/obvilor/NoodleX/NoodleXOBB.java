/*
 * Finds, downloads and reads the APK expansion (OBB) zip for the host activity, using the Google
 * Play downloader library. init works out obbPath by scanning the save directory for a name
 * starting with "main.", and otherwise falls back to the library's default name. prepareObb then
 * requests storage permission; once it is granted, it either opens the existing file or calls
 * downloadObb to start the download service. One instance acts as the IDownloaderClient: it turns
 * the service's state and progress messages into static fields, which the getters expose, and
 * fires the registered Callables. The read, offset and extract methods all work on expansionFile,
 * which is set only once the file has been prepared.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class NoodleXOBB implements IDownloaderClient {
	private static WeakReference<Activity> mActivity = null;
	/**
	 * Built from the Messenger in onServiceConnected, and used only there to register this
	 * client's messenger.
	 */
	private static IDownloaderService mRemoteService;
	/**
	 * Created only when downloadObb actually starts a download; while it is null, onStart and
	 * onStop do nothing.
	 */
	private static IStub mDownloaderClientStub;
	/**
	 * The client object the stub forwards service messages to; replaced on each init.
	 */
	private static NoodleXOBB mInstance = null;
	
	/**
	 * Each registered callback is invoked with any exception logged and swallowed, so a failing
	 * listener never stops the state handling around it.
	 */
	private static Callable<Void> obbDownloadStartedCallback = null;
	private static Callable<Void> obbDownloadProgressCallback = null;
	private static Callable<Void> obbDownloadCompleteCallback = null;
	
	/**
	 * Starts at NOODLEX_SUCCESS, which the state mapping below also uses for a finished download,
	 * so a process that never downloads reads as done.
	 */
	private static int downloadState = NoodleXBridge.NOODLEX_SUCCESS;
	/**
	 * Progress fields hold the last values copied by onDownloadProgress and stay 0 until the first
	 * progress message arrives.
	 */
	private static long downloadProgress = 0;
	private static long downloadTotal = 0;
	private static float downloadSpeed = 0f;
	private static long downloadTimeRemaining = 0;
	
	/**
	 * Opened over obbPath in three places: prepareObb when the file already exists, downloadObb's
	 * completion path, and completed state 5. It stays null until then, and also if opening
	 * throws.
	 */
	static ZipResourceFile expansionFile = null;
	static String obbPath = null;
	static Callable<Void> obbPreparedCallback = null;
	/**
	 * Set true just before each of those opens, so it can be true while expansionFile is still
	 * null if the open failed.
	 */
	static boolean obbReady = false;
	
	/**
	 * Must run before obbExists, prepareObb, downloadObb or deleteObb, because they build a File
	 * from obbPath, and a null path makes new File throw.
	 */
	public static void init(WeakReference<Activity> activity) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Initializing NoodleXOBB...");
		
		mActivity = activity;
		mInstance =  new NoodleXOBB();
		
		obbReady = false;
		
		try {
			// constructing the path to the APK expansion file
			int versionCode = NoodleXBridge.getVersionCode();
			Log.d("NoodleX", "OBB~ Version code is " + versionCode);
			// Reset so a path left over from an earlier init cannot hide the fallback below.
			obbPath = null;
			
			// construct the path to the APK expansion file
			String obbdir = Helpers.generateSaveFileName(mActivity.get(), "");
			Log.d("NoodleX", "OBB~ obbdir " + obbdir);
			
			File dir = new File(obbdir);
			// listFiles returns null if the directory is missing or unreadable. When several names
			// match, the loop keeps whichever is listed last, and listFiles gives no ordering.
			File[] files = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("main.");
				}
			});
			
			if (files != null) {
				for (File obbfile : files) {
					Log.d("NoodleX", "OBB~ obbfile " + obbfile.getName());
					obbPath = obbdir + obbfile.getName();
				}
			}
			
			// The full listing is only logged, for diagnosis; it does not affect obbPath.
			File[] alldir = dir.listFiles();
			if (alldir == null) {
				Log.d("NoodleX", "OBB~ allfiles was null ");
			} else {
				for (File obbfile : alldir) {
					Log.d("NoodleX", "OBB~ allFiles " + obbfile.getName());
				}
			}
			
			// Fallback: the library's file name for a main expansion file at this version code.
			// The file need not exist yet; obbExists and the downloader decide what happens next.
			if (obbPath == null) {
				Log.d("NoodleX", "OBB~ obbfile was null ");
				
				// use the default obb name template
				String obbFile = Helpers.getExpansionAPKFileName(mActivity.get(), true, versionCode);
				obbPath = obbdir + obbFile;
			}
			
			Log.d("NoodleX", "OBB~ OBB path is " + obbPath);
		} catch (Exception e) {
			Log.e("NoodleX", "OBB~ Error during NoodleXOBB initialization: " + e.toString());
		}
		
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ NoodleXOBB initialization complete!");
	}
	
	public static boolean obbExists() {
		File file = new File(obbPath);
		if (file.exists()) {
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "OBB~ obb exists at: " + obbPath + " and has size " + file.length());
			return true;
		} else {
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "OBB~ obb does not exist: " + obbPath);
			return false;
		}
	}
	
	public static String getObbPath() {
		return obbPath;
	}

	public static void setObbDownloadStartedCallback(final Callable<Void> callback) {
		obbDownloadStartedCallback = callback;
	}
	
	public static void setObbDownloadProgressCallback(final Callable<Void> callback) {
		obbDownloadProgressCallback = callback;
	}
	
	public static void setObbDownloadCompleteCallback(final Callable<Void> callback) {
		obbDownloadCompleteCallback = callback;
	}
	
	public static void setObbPreparedCallback(final Callable<Void> callback) {
		obbPreparedCallback = callback;
	}
	
	public static int getObbDownloadState() {
		return downloadState;
	}
	
	public static long getObbDownloadProgress() {
		return downloadProgress;
	}
	
	public static long getObbDownloadTotal() {
		return downloadTotal;
	}
	
	/**
	 * A fraction from 0 to 1, not a percentage: 25 of 100 bytes gives 0.25. Before any progress
	 * message both values are 0, and float 0/0 gives NaN.
	 */
	public static float getObbDownloadPercent() {
		return (float)downloadProgress / (float)downloadTotal;
	}
	
	public static float getObbDownloadSpeed() {
		return downloadSpeed;
	}
	
	public static long getObbDownloadTimeRemaining() {
		return downloadTimeRemaining;
	}
	
	public static boolean obbReady() {
		return obbReady;
	}
	
	/**
	 * Registers the permission outcome handler first and only then requests the permission, so the
	 * handler is already in place when the result comes back.
	 */
	public static void prepareObb() {
		// runs once the permission request for NOODLEX_WRITE_EXTERNAL_STORAGE has completed
		NoodleXBridge.setPermissionCompleteCallback(new Callable<Void>() {
	        public Void call() {
	        	if (NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE)) {
	        		// A missing file goes to downloadObb, which either starts the service or, if
	        		// no download is needed, runs the same completion steps as the branch below.
	        		if (!obbExists()) {
	        			// if this is the first time obb is being downloaded, or if it somehow got wiped since then,
	        			// this will set the callbacks if it starts the download
	        			downloadObb();
	        		} else {
	        			obbReady = true;
	        			
	        			try {
	        				expansionFile = new ZipResourceFile(obbPath);
	        			} catch (Exception e) {
	        				Log.e("NoodleX", "OBB~ Error creating ZipResourceFile: " + e.toString());
	        			}
	        				
						if (obbPreparedCallback != null) {
							try {
								obbPreparedCallback.call();
							} catch (Exception e) {
								Log.e("NoodleX", "OBB~ Error in obbPreparedCallback: " + e.toString());
							}
						}
	        		}
	        	} else {
	        		// On denial, Retry requests the permission again and Cancel fires
	        		// obbPreparedCallback with obbReady still false, so listeners should check
	        		// obbReady() rather than assume success.
	        		if (NoodleXBridge.debug)
	        			Log.d("NoodleX", "Permission wasn't granted - asking the user again.");
	        		
	        		// re-ask for permission
	    			NoodleXBridge.showTwoButtonPopup(
	    					NoodleXBridge.getLocalizedMessage("NC_AcceptPermission"), 
	    					NoodleXBridge.getLocalizedMessage("NC_PermissionRequiredRun"), 
	    					NoodleXBridge.getLocalizedMessage("NC_Retry"), 
	    					NoodleXBridge.getLocalizedMessage("NC_Cancel"), 
	    					new Callable<Void>() {
	    						public Void call() {
	    							NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
	    							return null;
	    						}
	    					}, 
	    					new Callable<Void>() {
	    						public Void call() {
	    			        		if (obbPreparedCallback != null) {
	    								try {
	    									obbPreparedCallback.call();
	    								} catch (Exception e) {
	    									Log.e("NoodleX", "OBB~ Error in obbPreparedCallback: " + e.toString());
	    								}
	    							}
	    			        		
	    			        		return null;
	    						}
	    					}
	    			);
	        	}
	        	
	        	return null;
	        }
	    });
		
		// the callback set above handles the outcome
		NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
	}
	
	/**
	 * Two outcomes. The file is missing and the service says a download is needed: connect a stub,
	 * fire the started callback, and leave the completion steps to onDownloadStateChanged.
	 * Anything else: run the completion steps here.
	 */
	static void downloadObb() {
		// starting downloader (if needed)
		if (!obbExists()) {
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "OBB~ !expansionFilesDelivered");

			Intent launchIntent = new Intent(mActivity.get(), mActivity.get().getClass());
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.setPackage("com.android.vending");
			// With request code 0 and FLAG_UPDATE_CURRENT, a repeated call updates the same
			// pending intent instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getActivity(mActivity.get(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// marshaller
			int startResult = DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
			try {
				startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity.get(), pendingIntent, NoodleXObbDownloaderService.class);
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ startDownloadServiceIfRequired(" + startResult + ")");
			} catch (Exception e) {
				Log.e("NoodleX", "OBB~ Error starting the OBB download service");
			}
	
			// startResult starts at NO_DOWNLOAD_REQUIRED, so a thrown start falls through to the
			// completion path.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ DownloaderClientMarshaller.CreateStub(mInstance, NoodleXObbDownloaderService.class)");
				// Kept in a static field so onStart and onStop can reconnect it across activity
				// restarts.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(mInstance, NoodleXObbDownloaderService.class);
	
				// connecting to service
				mDownloaderClientStub.connect(mActivity.get());
				
				if (obbDownloadStartedCallback != null) {
					try {
						obbDownloadStartedCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbDownloadStartedCallback");
					}
				}
	
				return; // the downloader will call the appropriate callbacks and things
			}
		}
		
		// if no download is needed, we'll just call the functions manually. Unless we're connecting to the downloader service, in which case the callbacks would get called twice
		if (obbDownloadCompleteCallback != null) {
			try {
				obbDownloadCompleteCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "OBB~ Error in obbDownloadCompleteCallback");
			}
		}
					
		obbReady = true;
		
		try {
			expansionFile = new ZipResourceFile(obbPath);
		} catch (Exception e) {
			Log.e("NoodleX", "OBB~ Error creating ZipResourceFile: " + e.toString());
		}
		
		if (obbPreparedCallback != null) {
			try {
				obbPreparedCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "OBB~ Error in obbPreparedCallback: " + e.toString());
			}
		}
	}

	/**
	 * Meant to be forwarded from the activity's lifecycle, so the service connection follows the
	 * activity's visible periods.
	 */
	public static void onStart() {
		if (mDownloaderClientStub != null) {
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "OBB~ onStart connecting...");
			mDownloaderClientStub.connect(mActivity.get());
		}
	}
	
	public static void onStop() {
		if (mDownloaderClientStub != null) {
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "OBB~ onStop disconnecting...");
			mDownloaderClientStub.disconnect(mActivity.get());
		}
	}

	// marshaller
	
	@Override
	public void onServiceConnected(Messenger messenger) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ onServiceConnected");
		
		// Giving the service this stub's messenger is what makes it send the state and progress
		// messages handled below.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ onDownloadStateChanged(" + newState + ", " + Helpers.getDownloaderStringResourceIDFromState(newState) + ")");
		
		// downloadState uses the bridge's NOODLEX_ codes
		switch (newState) {
			// The raw states are grouped by value: 1–3 starting, 4 in progress, 5 complete, 6–14
			// paused, 15–19 failed.
			case 1:
			case 2:
			case 3:
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ Downlod state: STARTING " + newState);
				
				downloadState = NoodleXBridge.NOODLEX_STARTING;
				
				if (obbDownloadProgressCallback != null) {
					try {
						obbDownloadProgressCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbDownloadProgressCallback");
					}
				}
				break;
			// The toast appears each time state 4 is reported, not only once per download.
			case 4:
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ Downlod state: IN PROGRESS");
				
				downloadState = NoodleXBridge.NOODLEX_IN_PROGRESS;

				NoodleXBridge.showToast(NoodleXBridge.getLocalizedMessage("NC_DownloadingAdditional") + "\n" + NoodleXBridge.getLocalizedMessage("NC_CheckNotifications"));
				
				if (obbDownloadProgressCallback != null) {
					try {
						obbDownloadProgressCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbDownloadProgressCallback");
					}
				}
				break;
			// Same order as downloadObb's completion path: complete callback, obbReady, open the
			// zip, then prepared callback.
			case 5:
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ Downlod state: COMPLETED");
				
				downloadState = NoodleXBridge.NOODLEX_SUCCESS;

				NoodleXBridge.showToast(NoodleXBridge.getLocalizedMessage("NC_DownloadComplete") + " " + NoodleXBridge.getLocalizedMessage("NC_PreparingFirstLaunch"));
				
				if (obbDownloadCompleteCallback != null) {
					try {
						obbDownloadCompleteCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbDownloadCompleteCallback");
					}
				}
				
				obbReady = true;
				
				try {
					expansionFile = new ZipResourceFile(obbPath);
				} catch (Exception e) {
					Log.e("NoodleX", "OBB~ Error creating ZipResourceFile: " + e.toString());
				}
				
				if (obbPreparedCallback != null) {
					try {
						obbPreparedCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbPreparedCallback: " + e.toString());
					}
				}
				break;
			// The popup has no action, so pausing fires only the progress callback; the service
			// can later report a new state.
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ Downlod state: PAUSED " + newState);
				
				downloadState = NoodleXBridge.NOODLEX_PAUSED;

				NoodleXBridge.showOneButtonPopup(
						NoodleXBridge.getLocalizedMessage("NC_DownloadPaused"), 
						NoodleXBridge.getLocalizedMessage("NC_CheckNotifications"), 
						NoodleXBridge.getLocalizedMessage("NC_OK"), 
						null
				);
				
				if (obbDownloadProgressCallback != null) {
					try {
						obbDownloadProgressCallback.call();
					} catch (Exception e) {
						Log.e("NoodleX", "OBB~ Error in obbDownloadProgressCallback");
					}
				}
				break;
			// Here the callbacks run only when the user taps Exit, not when the failure arrives.
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "OBB~ Downlod state: FAILURE " + newState);
				
				downloadState = NoodleXBridge.NOODLEX_ERROR;

				// Exit runs the complete and prepared callbacks with obbReady still false.
				// downloadState NOODLEX_ERROR lets them tell failure apart.
				NoodleXBridge.showOneButtonPopup(
					NoodleXBridge.getLocalizedMessage("NC_DownloadFailed"), 
					NoodleXBridge.getLocalizedMessage("NC_CheckNotificationsRestart"), 
					NoodleXBridge.getLocalizedMessage("NC_Exit"), 
					new Callable<Void>() {
						public Void call() {
							if (obbDownloadCompleteCallback != null) {
								try {
									obbDownloadCompleteCallback.call();
								} catch (Exception e) {
									Log.e("NoodleX", "OBB~ Error in obbDownloadCompleteCallback");
								}
							}
							
							if (obbPreparedCallback != null) {
								try {
									obbPreparedCallback.call();
								} catch (Exception e) {
									Log.e("NoodleX", "OBB~ Error in obbPreparedCallback: " + e.toString());
								}
							}
							
							return null;
						}
					}
				);
				
				break;
			// Unknown values are logged and leave downloadState unchanged.
			default:
				Log.e("NoodleX", "OBB~ Invalid download state: " + newState);
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ onDownloadProgress(" + progress.mOverallProgress + ", " + progress.mCurrentSpeed + ")");
		
		// All four fields are copied before the callback, so a listener reading the getters sees
		// this message's values.
		downloadTotal = progress.mOverallTotal;
		downloadProgress = progress.mOverallProgress;
		downloadSpeed = progress.mCurrentSpeed;
		downloadTimeRemaining = progress.mTimeRemaining;
		
		if (obbDownloadProgressCallback != null) {
			try {
				obbDownloadProgressCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "OBB~ Error in obbDownloadProgressCallback");
			}
		}
	}
	
	// obb file operations
	public static InputStream getInputStreamForFile(String obbfilePath) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Getting input stream for " + obbfilePath);
		
		// Any exception, including a null expansionFile before preparation, makes the result null
		// rather than propagating.
		InputStream inputStream = null;
		try {
			inputStream = expansionFile.getInputStream(obbfilePath);
		} catch (Exception ex) {
			Log.e("NoodleX", "OBB~ Error in getInputStreamForFile " + ex.toString());
			inputStream = null;
		}
		
		return inputStream;
	}
	
	public static byte[] getBytesForFile(String obbfilePath) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Getting bytes for " + obbfilePath);
		
		// The whole entry is buffered in memory, so its size is limited by the heap.
		byte[] bytes = null;
		try {
			InputStream inputStream = getInputStreamForFile(obbfilePath);
			// A null stream from getInputStreamForFile throws here, which makes the result null.
			// The entry is read to its end, since available() and one read may give only part of it.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = inputStream.read(buffer)) != -1; ) {
				data.write(buffer, 0, n);
			}
			bytes = data.toByteArray();
			inputStream.close();
		} catch (Exception ex) {
			Log.e("NoodleX", "OBB~ Error in getBytesForFile");
			bytes = null;
		}
		
		return bytes;
	}
	
	/**
	 * Unlike the other readers, this catches nothing: a missing entry or an unopened expansionFile
	 * surfaces to the caller as an exception.
	 */
	public static long getOffsetForFile(String obbfilePath) {
		return expansionFile.getAssetFileDescriptor(obbfilePath).getStartOffset();
	}
	
	/**
	 * Returns the written File, or null if the parent directories cannot be created or the write
	 * fails.
	 */
	public static File extractFile(String obbfilePath, String extractPath) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Extracting file " + obbfilePath + " to location " + extractPath);
		
		boolean success = true;
		
		// file to extract to
		File newPath = new File(extractPath);
		
		// can we make the directory?
		File parent = newPath.getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs()) {
				Log.e("NoodleX", "OBB~ Failed to extract file " + obbfilePath + " to " + extractPath + " - could not create parent directories");
				success = false;
			}
		}
		
		if (success) {
			// get the file data
			byte[] data = getBytesForFile(obbfilePath);
			
			// save it to where it's supposed to be
			try {
			    FileOutputStream outStream = new FileOutputStream(newPath);
			    try {
			        outStream.write(data);
			    } finally {
			        outStream.close();
			    }
			} catch (Exception ex) {
				Log.e("NoodleX", "OBB~ Failed to extract file " + obbfilePath + " to " + extractPath);
				success = false;
			}
		}
		
		if (success) {
			return newPath;
		} else {
			return null;
		}
	}
	
	/**
	 * A failure inside extractFile is only logged and the loop goes on. An exception raised here,
	 * such as a null expansionFile, stops the whole extraction. extractFile creates the
	 * subdirectories that entry names contain.
	 */
	public static void extractEntireObb(String extractPath) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Extracting entire obb to " + extractPath);
		
		// Each entry goes to its own path under extractPath, through extractFile.
		try {
			for (ZipResourceFile.ZipEntryRO entry : expansionFile.getAllEntries()) {
				extractFile(entry.mFileName, new File(extractPath, entry.mFileName).getPath());
			}
		} catch (Exception ex) {
			Log.e("NoodleX", "OBB~ Failed to extract the obb to " + extractPath + ": " + ex.toString());
		}
	}
	
	/**
	 * Only the file is removed; obbReady and expansionFile keep their values until the next init
	 * or prepare.
	 */
	public static void deleteObb() {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "OBB~ Deleting obb file...");
		
		if (!new File(obbPath).delete()) {
			Log.e("NoodleX", "OBB~ Failed to delete " + obbPath);
		}
	}
}
