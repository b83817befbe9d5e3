/*
 * Options screen that connects the game's native side with Android views: the seek bars pass their
 * progress to native static methods, and the new-game button calls native restart and then closes
 * the screen. The current card is loaded from currentImage.png under the directory chosen by
 * getRealExternalStorageDirectory. A long-press on the card or on a saved bookmark starts a drag,
 * and a drop on one of the four bookmark views opens a confirmation dialog. The fields isSaving
 * and currentIndex carry the drag's origin from the long-click handler to that dialog, so they are
 * set before startDrag is called.
 */
package com.obvilor.riven;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OptionsActivity extends Activity {

	/**
	 * Set as each bookmark's tag; the bookmark long-click handler casts the tag to CharSequence
	 * and uses it as both the clip label and the clip text.
	 */
	private final static String IMAGEVIEW_TAG = "icon bitmap";
	ImageView currentCardImage;
	Button newGameButton;
	SeekBar transitionSeek;
	SeekBar interactionSeek;
	Button helpButton;
	Button creditButton;
	String dataPath;
	/**
	 * A view's position in this list is its slot number and selects its file,
	 * bookmark<position>.png.
	 */
	ArrayList<ImageView> bookmarks ;
	/**
	 * Written by saveBookmarkImage and read by the dialog to decide whether to show the saved
	 * card.
	 */
	boolean success = false;

	/**
	 * Slot where the last bookmark drag began; only a bookmark long-click sets it.
	 */
	int currentIndex = 0;
	
	/**
	 * True when the drag began at the current card, false when it began at a bookmark.
	 */
	boolean isSaving = false;

	// seekbar
	public static native void setOnInteractionSeek();
	public static native void setOnTransitionSeek();

	/**
	 * Called on every progress change, including changes made in code through setProgress.
	 */
	public static native void onInteractionSeek(int value);
	public static native void onTransitionSeek(int value);

	public static native void onRestartGame();
	

	class MyDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View v, DragEvent event) {

			// Returning true for every event, including ACTION_DRAG_STARTED, keeps the view
			// receiving later drag events such as the drop.
			switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
				Log.d("Chris", "Action Dropped");
				// A drop on bookmark N asks whether to bookmark there.
				int index = bookmarks.indexOf(v);
				// The current card also uses this listener, but it is not in bookmarks, so indexOf
				// gives -1 and a drop on the card does nothing.
				if (index >= 0) {
					bookMarkGame(index, v, null);
				}
				break;
			}
			return true;
		}

	}

	

	/**
	 * Fallback directories, checked in this order.
	 */
	final static private String[] mExternalStorageDirectories = { "/mnt/sdcard-ext", "/mnt/sdcard/external_sd",
			  "/sdcard/sd", "/mnt/external_sd", "/emmc", "/mnt/sdcard/bpemmctest",
			  "/mnt/sdcard/_ExternalSD", "/mnt/Removable/MicroSD", "/Removable/MicroSD" ,"/sdcard"};

	/**
	 * Uses the app's external files directory first. The fixed list is tried only when that
	 * directory is unavailable, missing or not writable, and the first entry that exists and is
	 * writable wins. If none qualifies, the original path ("" when unavailable) is returned.
	 */
	public static String getRealExternalStorageDirectory(Context context) {
	    File externalFilesDir = context.getExternalFilesDir(null);
	    String externalPath = externalFilesDir != null ? externalFilesDir.getPath() : "";
	    File SDCardDir = new File(externalPath);
	    if(!SDCardDir.exists() || !SDCardDir.canWrite()){
	        for(int i = 0; i < mExternalStorageDirectories.length; i++) {
	            File candidateDir = new File(mExternalStorageDirectories[i]);
	            if (candidateDir.exists() && candidateDir.canWrite()) {
	                externalPath = mExternalStorageDirectories[i];
	                break;
	            }
	        }
	        // Logged only when the fallback search ran, whether or not a candidate matched.
	        Log.i("OF", "Using storage location: " + externalPath);
	    }

	    return externalPath;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before findViewById can return the views below.
		setContentView(R.layout.activity_options);
		currentCardImage = (ImageView) findViewById(R.id.currentCardImage);
		newGameButton = (Button) findViewById(R.id.newGameButton);
		transitionSeek = (SeekBar) findViewById(R.id.transitionSeek);
		interactionSeek = (SeekBar) findViewById(R.id.interactionSeek);
		helpButton = (Button) findViewById(R.id.helpButton);
		creditButton = (Button) findViewById(R.id.creditButton);
		bookmarks = new ArrayList<ImageView>();
		// Add order sets the slot numbers 0 to 3 that both the drop handling and the file names
		// depend on.
		bookmarks.add((ImageView) findViewById(R.id.bookmark0));
		bookmarks.add((ImageView) findViewById(R.id.bookmark1));
		bookmarks.add((ImageView) findViewById(R.id.bookmark2));
		bookmarks.add((ImageView) findViewById(R.id.bookmark3));

		// Set button click events
		creditButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v("OFActiviy","Open Credits Screen method in java native class access via OF");
				Intent nextScreen = new Intent(getApplicationContext(), CreditsActivity.class);
				startActivity(nextScreen);

			}
		});
		
		helpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v("OFActiviy","Open Help Screen method in java native class access via OF");
				Intent nextScreen = new Intent(getApplicationContext(), HelpActivity.class);
				startActivity(nextScreen);

			}
		});
		transitionSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// fromUser is ignored, so setTransitionSeekbar also reaches the native side.
				onTransitionSeek(progress);
				
			}
		});
		interactionSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				onInteractionSeek(progress);

			}
		});
		newGameButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Native restart happens first, then the screen closes and returns to the game.
				onRestartGame();
				finish();
			}
		});
		//set file path
		dataPath = getRealExternalStorageDirectory(this);
		// set current card
		currentCardImage.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {

				// Requires the card's tag to be a non-null CharSequence; otherwise the cast or
				// toString throws.
				ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
				String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };

				ClipData dragData = new ClipData(v.getTag().toString(), mimeTypes, item);
				View.DragShadowBuilder myShadow = new View.DragShadowBuilder(currentCardImage);

				// Set before the drag starts so the dialog opened on drop saves the card instead
				// of copying a bookmark.
				isSaving = true;
				v.startDrag(dragData, // the data to be dragged
						myShadow, // the drag shadow builder
						null, // no need to use local data
						0 // flags (not currently used, set to 0)
						);

				return true;
			}
		});
		// Reads dataPath, which must already have been assigned just above.
		setCurrentCard();

		// Set to drag image in scan card canvas
		currentCardImage.setOnDragListener(new MyDragListener());
		// check for the bookmark
		checkIfBookmarkExist(3);

		// Set to drag bookmarks
		for(ImageView b : bookmarks){
			b.setOnDragListener(new MyDragListener());
			// Tags are assigned after checkIfBookmarkExist, which is fine because the tag is only
			// read once a long-press happens.
			b.setTag(IMAGEVIEW_TAG);
		}
		
	}
	
	/**
	 * Setting progress fires the listener, so this also calls onInteractionSeek.
	 */
	void setInteractionSeekbar(int value){
		interactionSeek.setProgress(value);
	}

	void setTransitionSeekbar(int value){
		transitionSeek.setProgress(value);
		
	}
	
	
	void setCurrentCard(){
		File f = new File(dataPath,"currentImage.png");
		Log.v("Testing", "Logging path: " + f.getAbsolutePath());
		// When the file is missing, the card keeps its layout image.
		if(f.exists()){
			Log.v("Testing", "Yeah");
			// decodeFile returns null for an unreadable file, and setImageBitmap(null) then clears
			// the image.
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
			currentCardImage.setImageBitmap(bmp);
		}else{
			Log.v("Testing", "Sorry Man");
		}
		
	}
	
	/**
	 * index must be 0 to 3 to match a bookmarks entry; onCreate checks only slot 3.
	 */
	void checkIfBookmarkExist(final int index){
		
		File f = new File(dataPath,"bookmark" + String.valueOf(index) + ".png");

		if(f.exists()){
			Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
			bookmarks.get(index).setImageBitmap(bmp);
			
			// Only a bookmark that has a saved file becomes draggable.
			bookmarks.get(index).setOnLongClickListener(new View.OnLongClickListener() {

		    	public boolean onLongClick(View v) {


		        ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());
		        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};

		        // Captured index, so the dialog knows which bookmark's bitmap to copy.
		        currentIndex = index;
		        
		        ClipData dragData = new ClipData(
		          v.getTag().toString(),
		          mimeTypes, 
		          item);
		        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(
		        		bookmarks.get(index));


		        isSaving = false;
		        v.startDrag(dragData,  // the data to be dragged
		                         myShadow,  // the drag shadow builder
		                         null,      // no need to use local data
		                         0          // flags (not currently used, set to 0)
		            );



		        return true;
		    }
		});
		}
		
	}
	
	
	void saveBookmarkImage(int index){
		File image = new File(dataPath, "bookmark" + String.valueOf(index) + ".png");
		// Reset first so a failed write leaves it false for the dialog.
		success = false;

	    try {
            FileOutputStream outStream = new FileOutputStream(image);
            try {
                // Requires the card's drawable to be a BitmapDrawable; a PNG write ignores the
                // quality value of 100.
                Bitmap bitmap = ((BitmapDrawable)currentCardImage.getDrawable()).getBitmap();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            } finally {
                // Closed in finally so the stream is released even if compress or flush throws.
                outStream.close();
            }
            // Reached only when opening, writing and closing all succeeded.
            success = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
	}

	


	
	
	public void bookMarkGame(final int index,final View v,final Bitmap bitmap){
		
		// Posts the dialog to the UI thread so this method can be called from any thread.
		runOnUiThread(new Runnable() {


	        @Override
	        public void run() {
	        	// Not cancelable, so only the two buttons close the dialog.
	        	new AlertDialog.Builder(OptionsActivity.this)
	        	  .setMessage("Bookmark the current game?")
	        	  .setTitle("BookMark")
	        	  .setCancelable(false)
	        	  .setNegativeButton("Cancel",
	        	    new DialogInterface.OnClickListener() {
	        	     public void onClick(DialogInterface dialog, int whichButton){
	        	    	 dialog.dismiss();
	        	     }
	        	    })
	        	  .setPositiveButton("Bookmark",
	        	    new DialogInterface.OnClickListener() {
	        	     public void onClick(DialogInterface dialog, int whichButton){
	        	    	 // isSaving records where the drag began. If it began at the current card,
	        	    	 // the card is written to bookmark<index>.png and, once written, shown on the
	        	    	 // target. If it began at a bookmark, only that bookmark's bitmap is copied
	        	    	 // onto the target, and no file is written.
	        	    	 if(isSaving){
	        	    			saveBookmarkImage(index);
	        	    			// On a failed write the target keeps its old image.
	        	    			if(!success)
	        	    				return;
	        	    			Bitmap bitmap = ((BitmapDrawable)currentCardImage.getDrawable()).getBitmap();
	        	    			
	        	    			((ImageView)v).setImageBitmap(bitmap);
	        	    		}else if (!isSaving){
	        	    			// Copies the bitmap in memory only, so the target slot's file is
	        	    			// left unchanged.
	        	    			Bitmap bitmap  = ((BitmapDrawable)bookmarks.get(currentIndex).getDrawable()).getBitmap();
	        	    			((ImageView)v).setImageBitmap(bitmap);

	        	    		}
	        	     }
	        	    })

	        	    .show();
	        }

	    });
		

	}
	
	/**
	 * Opens the help screen, the same as the help button's listener.
	 */
	public void onOpenHelp(){
		Log.v("OFActiviy","Open Help Screen method in java native class access via OF");
		Intent nextScreen = new Intent(getApplicationContext(), HelpActivity.class);
		startActivity(nextScreen);	
	}
	
	/**
	 * Opens the credits screen, the same as the credits button's listener.
	 */
	public void onOpenCredits(){
		Log.v("OFActiviy","Open Help Screen method in java native class access via OF");
		Intent nextScreen = new Intent(getApplicationContext(), CreditsActivity.class);
		startActivity(nextScreen);	
	}

}
