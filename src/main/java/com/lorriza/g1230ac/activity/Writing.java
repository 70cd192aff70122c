/*
 * Activity for writing a text entry with an optional photo, photo collage or shared YouTube video,
 * then sending or saving it to the content server through DBHandler and Helper. onCreate reads
 * intent extras and any shared URI held by the application object, and from them picks new,
 * modifying, multi-recipient or video mode. onActivityResult turns camera or gallery picks into a
 * 512-pixel display bitmap, a 90x90 thumbnail and temporary JPEG files. The send and save buttons
 * run sendContent or sendContentMulti on a background thread, which reports back through the
 * handler's numbered messages. The draft text is kept in shared preferences and in a private file
 * so onResume can offer it again, and both are erased after a successful send.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Also listens to YouTube player state changes, but only onError does anything; the other player
 * callbacks are empty.
 */
public class Writing extends YouTubeFailureRecoveryActivity implements View.OnClickListener, YouTubePlayer.PlayerStateChangeListener
{
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult;
	 * PICK_FROM_CAMERA also tells createTempFiles to show the camera-specific warning when
	 * decoding fails.
	 */
	private static final int PICK_FROM_CAMERA = 100;
	private static final int PICK_FROM_ALBUM = 101;
	private static final int PICK_FROM_ALBUM_MULTI = 102;
	/**
	 * Used as a regular expression by filterAlphaNum; the send paths separately strip single
	 * quotes from the title with replace.
	 */
	public static String b_str = "'";
	static final String[] IMAGE_PROJECTION = {"_data", "_data"};
	private int studentID = -1;
	private ImageView mPhotoImageView;
	/**
	 * Total turn applied with the rotate button, kept at 0, 90, 180 or 270. The file at o_path is
	 * never rotated, so this angle goes with the large upload instead.
	 */
	private int rotate_angle = 0;
	
	private EditText mTitleView;
	private boolean bModifying = false;
	/**
	 * contentID stays -1 for a new entry until a successful insert replaces it with the id read
	 * back from the server.
	 */
	private int contentID = -1, instituteID = -1;
	private String studentName = "";
	
    public int capture_id;
	
	private String title;
	/**
	 * True once a new picture has been decoded; only then do the send paths write and upload fresh
	 * image files.
	 */
	private boolean bNewWriting = false;
	
	/**
	 * Temporary JPEG locations in the app files directory, set by createTempFiles: the 512-pixel
	 * image, the 90x90 thumbnail and a large copy. deleteFiles removes whichever of them exist.
	 */
	private Uri mTempUri = null, mTempSmallUri = null, mTempLargeUri = null;
	/**
	 * True when the entry has a picture, whether newly picked or already on the server; without
	 * one the server receives a no-photo placeholder file name.
	 */
	private boolean bSendReady = false;
	/**
	 * Each flag blocks a second start of the same background job while one is still running.
	 */
	private boolean bSending = false, bHistorying = false, bMacroying = false;
	private Handler handler = null;
	/**
	 * Set from the last server load; macroCount is what caps new macros at 20.
	 */
	private int historyCount = 0, macroCount = 0;
	String[] hstri = null;
	ArrayList<HistoryData> hlist;
	public historyListAdapter hlistAdapter;
	
	ArrayList<MacroData> list;
	public macroListAdapter listAdapter;
	
	Dialog historyDialog = null;
	Dialog macroDialog = null;
	EditText macroInput;
	/**
	 * Once a list has loaded, later button presses reopen the dialog from it instead of asking the
	 * server again.
	 */
	boolean bGotHistory = false, bGotMacro = false;
	
	/**
	 * Source image last decoded by createSrcImage; the large and extra-picture uploads read from
	 * this path.
	 */
	String o_path = "";
	AndromedaApplication myApp = null;
    /**
     * BulletinListType picks the target: 0 is one student, 1 is a division named by divisionID,
     * any other value is the whole institute. It selects server folders, file name suffixes and
     * push targets.
     */
    public int BulletinListType = 0, divisionID = -1;
    boolean bSave = false;
    /**
     * bmsrc is the decoded source, bm the 512-pixel display image and bmsmallcropped the 90x90
     * thumbnail; onDestroy recycles any that are still set.
     */
    Bitmap bmsrc = null, bmlarge = null, bm = null, bmsmall = null, bmsmallcropped = null;
    /**
     * Counts passed in by the caller and handed back, increased by one, in the result intent.
     */
    public int ContentsCount = 0, SaveCount = 0;
    
    /**
     * File that CameraViewActivity writes to; it is saved across recreation so the camera result
     * can still find it.
     */
    String mCurrentPhotoPath = null;
    /**
     * bMulti sends one entry to every student in multi_studentID. bTempWriting is set while a
     * background draft write runs, and the TextWatcher skips starting another during that time.
     */
    boolean bMulti = false, bTempWriting = false;
    /**
     * Title length at the last draft save, used by the TextWatcher's 20-character threshold.
     */
    int prev_count = 0;
    
    String multi_studentID = "";
    private String o_fname;
    int cType = 0 ;
    String youtube_url = "", youtube_id = "";
    boolean bYoutube = false;
    
    /**
     * True only until the first onResume of a fresh start; a restored instance clears it so the
     * draft prompt is not shown again.
     */
    boolean bFresh = true;
    
    /**
     * Filled by setDateTimeFname before each send: a dash-and-colon timestamp for the server and
     * the same parts joined by underscores as the base image file name.
     */
    String t_date_time = "", t_fname = ""; 

    //rejects the quote character
    public InputFilter filterAlphaNum = new InputFilter() {
    	// matches() needs the whole inserted text to be exactly the quote, so only a lone typed
    	// quote is dropped (return "" with a toast). Returning null keeps the input unchanged.
    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    		Pattern ps = Pattern.compile(b_str);
    		if( ps.matcher(source).matches() ){
    			Toast.makeText(Writing.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
    			return "";
    		}
    		return null;
    	}
    };

    /**
     * Keeps the access key, recipient list, user level and camera target path, because
     * onActivityResult can run on a recreated instance that needs them.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString("InstituteAccessKey", myApp.myInstituteAccessKey );
    	outState.putString("MultiStudentID", multi_studentID );
    	outState.putInt("iLevel", myApp.iLevel);
    	outState.putString("CurrentPhotoPath", mCurrentPhotoPath);
    	  
    }
    /**
     * Clearing bFresh here keeps onResume from asking about the draft again after recreation.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	myApp.myInstituteAccessKey = savedInstanceState.getString("InstituteAccessKey");
    	multi_studentID = savedInstanceState.getString("MultiStudentID");
    	myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
    	mCurrentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");
    	
    	bFresh = false;
    }
    
	/**
	 * Offers to put a saved draft back into the title, but only for a new entry on its first
	 * resume. The preference copy wins; the private file is read only when the preference is
	 * empty.
	 */
	public void onResume(){
		super.onResume();
		
		if( !bModifying && bFresh ){			
			SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			final String tmp_title = settings.getString("TEMP", "");
			if( tmp_title.length() > 0 ){
				new AlertDialog.Builder(Writing.this)
				.setTitle(getResources().getString(R.string.asktousetemp))
				.setPositiveButton( getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						mTitleView.setText(tmp_title);
						dialog.dismiss();
					}
				}).setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {						
						dialog.dismiss();
					}
				}).show();
			} else {
				// The file holds the draft as text, and only its first line is offered. If the
				// file is missing or empty, the exception from opening it or from calling length()
				// on a null line is swallowed and nothing is shown.
				try {
					FileInputStream input = openFileInput("tmp_write.sto" );					
					DataInputStream in = new DataInputStream(input);
					BufferedReader br = new BufferedReader( new InputStreamReader(in)); 
				    String line = br.readLine(); 
				    br.close();
				    
				    if( line.length() > 0 ){
				    	new AlertDialog.Builder(Writing.this)
						.setTitle(getResources().getString(R.string.asktousetemp))
						.setPositiveButton( getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								mTitleView.setText(line);
								dialog.dismiss();
							}
						}).setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {						
								dialog.dismiss();
							}
						}).show();
				    }
				} catch(Exception e){
					
				}
			}
		}
		
		bFresh = false;
	}
    
	/**
	 * Dispatches every button on the screen. Slow work (history, macros, sending) goes to
	 * background threads guarded by their flags, and picks go through startActivityForResult.
	 */
	public void onClick(View v) 
	{		
		switch( v.getId() ){
			case R.id.history:
				// A cached list reopens through handler message 2 (3 for macros) without a network
				// call.
				if( bGotHistory ){
					handler.sendEmptyMessage(2);
				} else { 
					if( !bHistorying ){
						bHistorying = true;
						findViewById(R.id.progress).setVisibility(View.VISIBLE);
						startHistoryThread();
					}
				}
			break;
			case R.id.macro:
				if( bGotMacro ){
					handler.sendEmptyMessage(3);
				} else {					
					if( !bMacroying ){
						bMacroying = true;
						findViewById(R.id.progress).setVisibility(View.VISIBLE);
						startMacroThread();
					}
				}
			break;
			case R.id.btnRotate:
				// Each tap turns both the display image and the thumbnail by 90 degrees. A failure
				// during rotation is swallowed and leaves the angle unchanged.
				if( bSendReady ){
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					
					try {
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
						bmsmallcropped = Bitmap.createBitmap( bmsmallcropped, 0, 0, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), matrix, true);
						// Four taps give 360 % 360 = 0, so the large upload is sent unrotated
						// again.
						rotate_angle += 90;
						rotate_angle %= 360;
					} catch( Exception e ){
						
					}
					
															
					Drawable drawable = new BitmapDrawable(bm);			
					mPhotoImageView.setImageDrawable(drawable);				
				}
			break;
			case R.id.album_btn:		
				// Single picture from the system picker; onActivityResult resolves the returned
				// content URI to a file path.
				Intent intent = new Intent(android.content.Intent.ACTION_PICK);
				intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
				startActivityForResult(intent, PICK_FROM_ALBUM);
								
			break;
			case R.id.album2_btn:{				
					// Custom multi-picker, which returns path, first-flag and order arrays to
					// onActivityResult.
					Intent intent_multi = new Intent(this, CustomGalleryActivity.class);      
					startActivityForResult(intent_multi, PICK_FROM_ALBUM_MULTI);
				} 	
			break;
			case R.id.camera_btn:
				// Without a camera the user is told so and no file path is prepared.
				if( !getApplication().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ){
					new AlertDialog.Builder(Writing.this)
					.setTitle(getResources().getString(R.string.info))
					.setMessage( getResources().getString(R.string.cameraunavailable) )
					.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
					
					return;
				}
				
				// Millisecond-based name in the app's folder under external storage; the folder is
				// created if missing.
				String filename =  String.valueOf(System.currentTimeMillis()) + ".jpg";
				String directory = Environment.getExternalStorageDirectory()+"/android/data/"+getResources().getString(R.string.app_name);
				File dir = new File(directory);
	            if ( !dir.isDirectory()){
	                dir.mkdirs();
	            }
				
				Uri uri = Uri.fromFile(new File(directory, filename));
				mCurrentPhotoPath = uri.getPath();
				
				// Progress stays visible while the camera is open; onActivityResult hides it with
				// message 0.
				findViewById(R.id.progress).setVisibility(View.VISIBLE);			
				Intent i = new Intent(this, CameraViewActivity.class);
				i.putExtra("path", mCurrentPhotoPath);
				startActivityForResult(i, PICK_FROM_CAMERA);			
				
			break;
			case R.id.send:
				// Levels 1 and 3 may send without a photo. Other users need an entry being
				// modified or a newly picked picture, otherwise they get the must-pick-photo
				// dialog.
				if( myApp.iLevel == 1 || myApp.iLevel == 3 || bModifying || bNewWriting ){
					if( !bSending ){
						bSending = true;
						findViewById(R.id.progress).setVisibility(View.VISIBLE);
						// Keeps the first four characters of the label as a fixed prefix and
						// appends current/total; with two extra pictures it reads prefix plus 1/3.
						// The label must hold at least four characters.
						String val = ((TextView)findViewById(R.id.loading_num)).getText().toString();
						val = val.substring(0,4);
						((TextView)findViewById(R.id.loading_num)).setText(val + cur_send + "/" + (morePicCount+1));
						findViewById(R.id.loading_num).setVisibility(View.VISIBLE);
						
						//temporal saving
						saveTempFile();
						
						// bSave false means publish; the save button sets it true so the same
						// threads call the save variants of the server calls.
						bSave = false;
						if( bMulti ){
							startThreadMulti();
						} else {
							startThread();
						}						
					}
				} else {
					new AlertDialog.Builder(Writing.this)
					.setTitle(getResources().getString(R.string.info))
					.setMessage( getResources().getString(R.string.mustpickphoto) )
					.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
				} 
			break;
			case R.id.contents_save:
				// Same flow as send but with bSave set. There is no level or photo check here
				// because the button is hidden for levels other than 1 and 3.
				if( !bSending ){					
					bSending = true;
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					String val = ((TextView)findViewById(R.id.loading_num)).getText().toString();
					val = val.substring(0,4);
					((TextView)findViewById(R.id.loading_num)).setText(val + cur_send + "/" + (morePicCount+1));
					findViewById(R.id.loading_num).setVisibility(View.VISIBLE);
					
					//temporal saving
					saveTempFile();
					
					bSave = true;
					if( bMulti ){
						startThreadMulti();
					} else {
						startThread();
					}
				}
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.writing);
        
        myApp = (AndromedaApplication)getApplication();
        
        mPhotoImageView = (ImageView)findViewById(R.id.photo);
        Drawable drawable = getResources().getDrawable(R.drawable.list_ico);
        mPhotoImageView.setImageDrawable(drawable);
		
		mTitleView = (EditText)findViewById(R.id.title);		
				
		Intent i = getIntent();			
			
		bSendReady = false;
		mTempUri = null;
		mTempSmallUri = null;
		mTempLargeUri = null;
		bmsrc = null;
		bmlarge = null;
		bm = null;
		bmsmall = null;
		bmsmallcropped = null;
		bSending = false;
		bHistorying = false;
		bMacroying = false;
		bGotHistory = false;
		bGotMacro = false;
		
		bMulti = false;
		morePicCount = 0;
		// StudentID and InstituteID keep their -1 defaults when the extras are missing.
		if (i != null) {
			bMulti = i.getBooleanExtra("Multi", false);
			multi_studentID =  i.getStringExtra("MultiStudentID");
			
	        studentID = i.getIntExtra("StudentID", studentID);
	        instituteID = i.getIntExtra("InstituteID", instituteID);
	        bModifying = i.getBooleanExtra("bModifying", false);
	        ContentsCount = i.getIntExtra("ContentsCount", 0);
	        SaveCount = i.getIntExtra("SaveCount", 0);
	        
	        BulletinListType = i.getIntExtra("BulletinListType", 0);
	        if( BulletinListType > 0 ){
	        	divisionID = i.getIntExtra("DivisionID", -1);
	        }
	        
	        studentName = i.getStringExtra("StudentName");
	        
	        boolean bFromYouTube = false;
			// indexOf > 0 means a marker at the very start of the string does not count as a
			// YouTube link.
			if( myApp.shareUri != null )
				if (myApp.shareUri.indexOf("youtube.com") > 0 || myApp.shareUri.indexOf("youtu.be") > 0 || myApp.shareUri.indexOf("youtube.googleapis.com") > 0)
					bFromYouTube = true;
				else
					bFromYouTube = false;
					
	       	// The non-short-circuit & still evaluates both sides; a share that is not a video
	       	// falls through to the image branch below.
	       	if( myApp.fromShare & bFromYouTube ){
	   			//from sharing service
	   			
	   			youtube_url = myApp.shareUri;
	   			// The id is the text after the marker: 9 skips the 8-character youtu.be plus one
	   			// character, and 25 skips the 22-character host plus three. For other links it is
	   			// the text after the first '=' up to any '&', so v=abc&t=1 gives abc.
	   			if (myApp.shareUri.indexOf("youtu.be") >= 0) {
					myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("youtu.be") + 9);
				} else if (myApp.shareUri.indexOf("youtube.googleapis.com") >= 0) {
					myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("youtube.googleapis.com") + 25);
				} else {
					myApp.shareUri = myApp.shareUri.substring(myApp.shareUri.indexOf("=") + 1);
					if (myApp.shareUri.indexOf("&") > 0) {
						myApp.shareUri = myApp.shareUri.substring(0, myApp.shareUri.indexOf("&"));
					}
				}
	   			youtube_id = myApp.shareUri;
	   			    		
	   			YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
				youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
				youTubeView.setVisibility(View.VISIBLE);
				(findViewById(R.id.pbox)).setVisibility(View.GONE);
				(findViewById(R.id.bbox)).setVisibility(View.GONE);
				bYoutube = true;
							
	   			// Clearing the shared state keeps later screens from treating the same URI as a
	   			// new share.
	   			myApp.fromShare = false;
	   			myApp.shareUri = null;
	   		} else if( myApp.fromShare ){
	   			//from sharing service
	   			deleteFiles();
	   			
	   			morePics = new ArrayList<CustomGallery>();
	   			// Several shared image paths arrive joined by the _And_Ro_ separator; each becomes
	   			// one gallery item.
	   			String[] s_list = myApp.shareUri.split("_And_Ro_");
	   			for( String string : s_list ){
	   				CustomGallery item = new CustomGallery();
					// set data to item
					item.sdcardPath = string;					
					// now add item to ArrayList
					morePics.add(item);
	   			}
	   			
	   			// The first path becomes the main image and is removed from morePics, so
	   			// morePicCount counts only the extra pictures. Three shared paths give
	   			// morePicCount 2.
	   			if( morePics.size() > 0 ){
	   				morePicCount = morePics.size() - 1;
		   			String tmp_path = morePics.get(0).sdcardPath;
		   			morePics.remove(0);
		   			if( createMultiSrcImage( tmp_path ) ){
		   				bNewWriting = true;
						bSendReady = true;
						
						// Rotation is offered only for a single picture, because a collage is
						// drawn from separate tiles.
						if( morePicCount == 0 ){
							findViewById(R.id.btnRotate).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.btnRotate).setVisibility(View.INVISIBLE);
						}
		   			}
	   			}

	   			myApp.fromShare = false;
	   			myApp.shareUri = null;
	   		} else if( bModifying ){
	        	// An edited entry can only be re-sent, so the save button is hidden and the send
	        	// button shows the modify image.
	        	findViewById(R.id.contents_save).setVisibility(Button.GONE);
	        	findViewById(R.id.send).setBackgroundResource(R.drawable.con_modi);
	        	
	        	contentID = i.getIntExtra("ContentID", -1);
		        title =  i.getStringExtra("Title");		        
		        String fname = i.getStringExtra("FileName");
		        o_fname = i.getStringExtra("FileName");
		        
		        cType = i.getIntExtra("ContentType", 0);
		        
		        mTitleView.setText(title);
		        bNewWriting = false;
				bSendReady = true;
				// Starting prev_count at the loaded length stops the first keystroke from
				// triggering a draft save.
				prev_count = title.length();
				
				bYoutube = i.getBooleanExtra("bYoutube", false);			
				if (bYoutube) {
					youtube_id = i.getStringExtra("youtube_id");
					
					(findViewById(R.id.pbox)).setVisibility(View.GONE);
					(findViewById(R.id.bbox)).setVisibility(View.GONE);
					
					YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
					youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
					youTubeView.setVisibility(View.VISIBLE);
				} else if( !fname.startsWith("..") ){
					String imageurl;
					// The image address is chosen like the upload folders: the institute's All
					// bulletin folder for content type 3 or institute-wide lists, the division
					// folder for type 1, otherwise the student's folder.
					if( BulletinListType == 0 ) {
						if( cType == 3 ){
							imageurl = "http://content.example/images/" + instituteID + "/Bulletin/All/" + fname;
						} else {
							imageurl = "http://content.example/images/" + instituteID + "/" + studentID + "/" + fname;
						}
					} else if( BulletinListType == 1 ) {
						imageurl = "http://content.example/images/" + instituteID + "/Bulletin/" + divisionID + "/" + fname;
					} else {
						imageurl = "http://content.example/images/" + instituteID + "/Bulletin/All/" + fname;
					}
					
					try{
		    			// Any failure in the cache lookup leaves the default list icon in place.
		    			Bitmap bit = Helper.searchImageCache(imageurl, this);
	    				mPhotoImageView.setImageBitmap(bit);
	    			} catch(Exception e) {
			    		
			    	}
				}
				else
					bSendReady = false;
	        } 
		}
		
		// Only a new single-student entry shows the student's name in the header.
		if( BulletinListType == 0 && !bModifying && !bMulti )
			((TextView)findViewById(R.id.header)).append( " (" + studentName + ")" );
		
		TextWatcher mTextEditorWatcher = new TextWatcher() {
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// A draft is saved whenever the length has moved more than 20 characters from the last
			// save. From 0, the 21st character triggers a save and sets prev_count to 21; the next
			// one comes at 42 or after deleting back to 0.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if( !bTempWriting ){
					if( prev_count - s.length() > 20 || s.length() - prev_count > 20 ){
						prev_count = s.length();
						
						new Thread(new Runnable() {
							public void run() {	
								bTempWriting = true;
								String tmp = mTitleView.getText().toString();
								SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
								SharedPreferences.Editor edit = settings.edit();
								edit.putString("TEMP", tmp);
				        		edit.commit();
								bTempWriting = false;
							}
						}).start();					
					}
				}				
			}
			
			public void afterTextChanged(Editable s) {
			}
		};
		
		mTitleView.addTextChangedListener(mTextEditorWatcher);
				
		// Multi-recipient entries can only be sent, not saved.
		if( bMulti )
			findViewById(R.id.contents_save).setVisibility(View.INVISIBLE);
		
		// Worker threads cannot touch views, so they post these codes: 0 and 7 hide the progress
		// views (0 also clears the history and macro flags), 1 and 5 show warnings, 2 and 3 open
		// the lists, 4 refreshes macros after an add, 80 updates the picture counter, and 1000 to
		// 1002 show the result toasts.
		handler = new Handler(){
    		@Override
			public void handleMessage(Message msg) {
    			switch(msg.what){
	    			case 0:
	    				findViewById(R.id.progress).setVisibility(View.INVISIBLE);
	    				findViewById(R.id.loading_num).setVisibility(View.INVISIBLE);
	    				bHistorying = false;
	    				bMacroying = false;
	    			break;	
	    			case 1:
	    				new AlertDialog.Builder(Writing.this)
						.setTitle("Warning")
						.setMessage( getResources().getString(R.string.nohistory) )
						.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
	    			break;
	    			case 2:
	    				bGotHistory = true;
	    				showHistoryDialog();
	    			break;
	    			case 3:
	    				bGotMacro = true;
	    				showMacroDialog();
	    			break;
	    			case 4:
	    				macroDialog.findViewById(R.id.btnAdd).setEnabled(true);
	    				listAdapter.notifyDataSetChanged();
	    			break;
	    			
	    			case 5:
	    				new AlertDialog.Builder(Writing.this)
						.setTitle("Warning")
						.setMessage( getResources().getString(R.string.networkfail) )
						.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
	    			break;
	    			
	    			case 7:
	    				findViewById(R.id.progress).setVisibility(View.INVISIBLE);
	    				findViewById(R.id.loading_num).setVisibility(View.INVISIBLE);
	    			break;
					
					case 10:
						Toast.makeText(Writing.this, "message " + getResources().getString(R.string.save), Toast.LENGTH_SHORT).show();
					break;
					
	    			
	    			case 80:
	    				// Rebuilds the counter label from cur_send, which sendMorePics sets before
	    				// each extra upload.
	    				String val = ((TextView)findViewById(R.id.loading_num)).getText().toString();	    				
	    				val = val.substring(0,4);
	    				((TextView)findViewById(R.id.loading_num)).setText(val + cur_send + "/" + (morePicCount+1));
    				break;
	    			
	    			case 1000:	    				
	    				Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    			case 1001:
	    				Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
	    			break;
	    			
	    			case 1002:
	    				Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
	    			break;
	    				    			
    			}
    		}
    	};
		
    	findViewById(R.id.camera_btn).setOnClickListener(this);
    	findViewById(R.id.send).setOnClickListener(this);
    	findViewById(R.id.contents_save).setOnClickListener(this);
    	findViewById(R.id.album_btn).setOnClickListener(this);
    	findViewById(R.id.album2_btn).setOnClickListener(this);
    	
    	findViewById(R.id.btnRotate).setOnClickListener(this);
    	findViewById(R.id.history).setOnClickListener(this);
    	findViewById(R.id.macro).setOnClickListener(this);
    	    	
    	findViewById(R.id.btnRotate).setVisibility(View.INVISIBLE);
    	if( cType == 3 )
    		(findViewById(R.id.bbox)).setVisibility(View.GONE);

 	    
    	// Only levels 1 and 3 get save, history and macro; every other level has those buttons
    	// removed.
    	if( myApp.iLevel == 1 || myApp.iLevel == 3 ){
    	} else {
    		(findViewById(R.id.contents_save)).setVisibility(View.GONE);
    		(findViewById(R.id.history)).setVisibility(View.GONE);
    		(findViewById(R.id.macro)).setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Writes the current title both to the TEMP preference and to tmp_write.sto on a background
	 * thread; onResume reads them in that order. A failed file write is swallowed, which leaves
	 * the preference copy.
	 */
	private void saveTempFile(){
		new Thread(new Runnable() {
			public void run() {	
				bTempWriting = true;
				String tmp = mTitleView.getText().toString();
				
				//store temporal
				SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("TEMP", tmp);
        		edit.commit();				
        		
        		//store in a file as well
				try {
					File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
		            if ( !f_key.exists()) {
		                f_key.createNewFile();
		            }
		            
				    FileOutputStream output = openFileOutput("tmp_write.sto", MODE_PRIVATE);
				    byte[] outBytes = tmp.getBytes();
				    output.write(outBytes);
				    output.close();
				} catch(Exception e){
				    
				}
				
				bTempWriting = false;
			}
		}).start();
	}
    
	/**
	 * Shows a warning when no history was loaded; otherwise builds a list dialog whose rows append
	 * their text to the title.
	 */
	void showHistoryDialog(){
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.history, null);		
		
		if( historyCount == 0 ){
			new AlertDialog.Builder(Writing.this)
			.setTitle("Warning")
			.setMessage( getResources().getString(R.string.nohistory) )
			.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
		} else {
			Button btnClose = (Button)v.findViewById(R.id.btnClose);
			btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					historyDialog.dismiss();
				}		
			});

			// Skips showing the dialog while the activity is finishing, since a window needs a
			// live activity.
			if( this.isFinishing() == false ){
				hlistAdapter = new historyListAdapter(Writing.this, hlist);	
				ListView lv = (ListView)v.findViewById(R.id.historyList);
				lv.setAdapter(hlistAdapter);
				
				historyDialog = new Dialog(Writing.this);
				historyDialog.setContentView(v);
				
				// The dialog's current attributes are copied before show() and applied again after
				// it, with a transparent background so the layout's own frame shows.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();            
				lp.copyFrom(historyDialog.getWindow().getAttributes());
				historyDialog.show();
				
				Window window = historyDialog.getWindow();
				window.setAttributes(lp);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
	}
	
	/**
	 * Builds the macro dialog over the shared list: the add button inserts a new macro at the top,
	 * and rows can be tapped to insert, edited, or deleted.
	 */
	void showMacroDialog(){
		LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.macro, null);		
		
		macroInput = (EditText)v.findViewById(R.id.macroInput);
		Button btnAdd = (Button)v.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {								
				// No more than 20 macros are allowed; macroCount is the count loaded from the
				// server plus adds minus deletes.
				if( macroCount >= 20 ){
					new AlertDialog.Builder(Writing.this)
					.setTitle("Warning")
					.setMessage( getResources().getString(R.string.nomoreregistration) )
					.setPositiveButton( getResources().getString(R.string.confirm), null ).show();
				} else {
					final String _macro = macroInput.getText().toString();
					// An id of -1 marks a row the server has not yet confirmed; the adapter
					// disables its edit and delete buttons until the real id arrives.
					MacroData md = new MacroData(_macro, -1);
					macroInput.setText("");
					list.add(0, md);
					listAdapter.notifyDataSetChanged();
					// The add button stays disabled until message 4 re-enables it, so only one add
					// is in flight at a time.
					v.setEnabled(false);
					
					new Thread(new Runnable() {
						public void run() {
							String macro = _macro;
				        	try{
				        		// The text is URL-encoded for the server call; if encoding fails
				        		// the raw text is sent.
				        		macro = URLEncoder.encode(macro, "UTF-8");
				        	} catch(UnsupportedEncodingException e){
				        		
				        	}
							
							DBHandler.InsertMacro("http://content.example", macro, instituteID);
							
							//retrieve the macroID
							macroCount++;
							String macroID_str = DBHandler.GetMacroIDByInstituteID("http://content.example", instituteID);
							// The server reply's final character is dropped before parsing, so a
							// reply of 57 followed by one trailing character gives 57. The id goes
							// to list item 0, where the new row was inserted.
							int macroID = Integer.parseInt( macroID_str.substring(0, macroID_str.length()-1) ) ;							
							list.get(0).macroID = macroID;
							
							handler.sendEmptyMessage(4);
						}
					}).start();
				}
			}		
		});
		
		Button btnClose = (Button)v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				macroDialog.dismiss();
			}		
		});

		if( this.isFinishing() == false ){
			// Every row starts out of edit mode each time the dialog opens.
			for( int i = 0; i < list.size(); i++ )
				list.get(i).bModifyOn = false;
			listAdapter = new macroListAdapter(Writing.this, list);	
			ListView lv = (ListView)v.findViewById(R.id.macroList);
			lv.setAdapter(listAdapter);
			
			macroDialog = new Dialog(Writing.this);
			macroDialog.setContentView(v);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();            
			lp.copyFrom(macroDialog.getWindow().getAttributes());
			macroDialog.show();
			
			Window window = macroDialog.getWindow();
			window.setAttributes(lp);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	/**
	 * Shows one text line per history entry; tapping a row appends that text to the title and
	 * closes the dialog.
	 */
	public class historyListAdapter extends ArrayAdapter 
	{
		public LayoutInflater mLi = null;
		public ArrayList<HistoryData> mItem;	
		
		public historyListAdapter(Activity a, ArrayList<HistoryData> items)
		{			
			super(a, 0, items);
			mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItem = items;
		}

		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			final HistoryData dt = mItem.get(position);
			
			if( v == null ) {
				v = mLi.inflate(R.layout.history_item, parent, false);
			}
			 
			TextView historyText = (TextView)v.findViewById(R.id.textTier);
			historyText.setText(dt.history);			
		
			// Acting on ACTION_UP and always returning true makes every touch on the row count as
			// a tap.
			v.setOnTouchListener(new View.OnTouchListener(){							
				public boolean onTouch(View view, MotionEvent event){
					switch( event.getAction() ){
						case MotionEvent.ACTION_DOWN:
						break;
						case MotionEvent.ACTION_MOVE:
							
						break;
						case MotionEvent.ACTION_UP:
							mTitleView.append(dt.history);
							historyDialog.dismiss();
						break;		
					}					
					return true;
				}
			});
			
		return v;
		}	
	}

/**
 * Each row either shows the macro with modify and delete buttons or, when bModifyOn is set, an
 * edit box with save and cancel. Toggling the flag and calling notifyDataSetChanged switches
 * between the two.
 */
public class macroListAdapter extends ArrayAdapter 
{
	public LayoutInflater mLi = null;
	public ArrayList<MacroData> mItem;	
	
	public macroListAdapter(Activity a, ArrayList<MacroData> items)
	{			
		super(a, 0, items);
		mLi = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItem = items;				
	}

	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		final MacroData dt = mItem.get(position);
		
		if( v == null ) {
			v = mLi.inflate(R.layout.macro_item, parent, false);
		}
		final View tempView = v; 
		
		final EditText macroModify = (EditText)v.findViewById(R.id.macroModify);
		final Button btnMacroSave = (Button)v.findViewById(R.id.btn_macro_save);
		final Button btnMacroModify = (Button)v.findViewById(R.id.btn_macro_modify);
		final Button btnMacroDelete = (Button)v.findViewById(R.id.btn_macro_delete);
		final Button btnMacroCancel = (Button)v.findViewById(R.id.btn_macro_cancel);
		
		TextView macroText = (TextView)v.findViewById(R.id.textTier);
		macroText.setText(dt.macro);
		macroModify.setText(dt.macro);		
		if( dt.bModifyOn ){
			macroModify.setVisibility(View.VISIBLE);
			btnMacroSave.setVisibility(View.VISIBLE);
			btnMacroCancel.setVisibility(View.VISIBLE);
			
			macroText.setVisibility(View.GONE);
			btnMacroModify.setVisibility(View.GONE);
			btnMacroDelete.setVisibility(View.GONE);
		} else {
			macroModify.setVisibility(View.GONE);
			btnMacroSave.setVisibility(View.GONE);
			btnMacroCancel.setVisibility(View.GONE);
			
			macroText.setVisibility(View.VISIBLE);
			btnMacroModify.setVisibility(View.VISIBLE);
			btnMacroDelete.setVisibility(View.VISIBLE);
		}
		
		// Rows still waiting for their server id cannot be changed or deleted.
		if( dt.macroID == -1 ){			
			btnMacroDelete.setEnabled(false);
			btnMacroModify.setEnabled(false);
			btnMacroSave.setEnabled(false);
		} else {
			btnMacroDelete.setEnabled(true);
			btnMacroModify.setEnabled(true);
			btnMacroSave.setEnabled(true);
		}

		v.setOnTouchListener(new View.OnTouchListener(){							
			public boolean onTouch(View view, MotionEvent event){
				switch( event.getAction() ){
					case MotionEvent.ACTION_DOWN:
					break;
					case MotionEvent.ACTION_MOVE:
						
					break;
					case MotionEvent.ACTION_UP:						
						// Tapping inserts the macro into the title only outside edit mode, so the
						// edit box can be used without closing the dialog.
						if( !dt.bModifyOn ){
							mTitleView.append(dt.macro);
							macroDialog.dismiss();
						}
					break;		
				}					
				return true;
			}
		});
		
		btnMacroSave.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The edited text comes from this row's own view; tempView keeps that view for the
				// click handler.
				dt.macro = ((EditText)tempView.findViewById(R.id.macroModify)).getText().toString();
				
				new Thread(new Runnable() {
					public void run() {
						String macro = dt.macro;
						try{
			        		macro = URLEncoder.encode(macro, "UTF-8");
			        	} catch(UnsupportedEncodingException e){
			        		
			        	}
						DBHandler.UpdateMacro("http://content.example", macro, dt.macroID);
					}
				}).start();
				
				// The row leaves edit mode at once, without waiting for the background update to
				// finish.
				dt.bModifyOn = false;
				listAdapter.notifyDataSetChanged();
			}		
		});
				
		btnMacroModify.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dt.bModifyOn = true;
				listAdapter.notifyDataSetChanged();
			}		
		});
		
		btnMacroDelete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// After confirmation the server delete runs in the background while the row is
				// removed locally at its adapter position.
				new AlertDialog.Builder(Writing.this)
				.setTitle( getResources().getString(R.string.askdelete) )
				.setPositiveButton( getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
						new Thread(new Runnable() {
							public void run() {
								DBHandler.DeleteMacro("http://content.example", dt.macroID);	
							}
						}).start();
						
						macroCount--;
						list.remove(position);
						listAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(
				getResources().getString(R.string.cancel), null).show();
													
			}		
		});		
		
		btnMacroCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dt.bModifyOn = false;
				listAdapter.notifyDataSetChanged();
			}		
		});
		
	return v;
	}	
}
	
	/**
	 * Loads up to 20 recent titles for the history dialog: by institute for level 1, by access key
	 * for level 3. Other levels keep an empty reply and get the network warning.
	 */
	public Runnable getHistory = new Runnable(){
		public void run(){
			String xml = "";
			
			if( myApp.iLevel == 1 )
				xml = DBHandler.SelectWritingHistory( "http://content.example", 20, instituteID);
			else if( myApp.iLevel == 3 )
				xml = DBHandler.SelectWritingHistoryByManagerKey( "http://content.example", 20, myApp.myInstituteAccessKey);
			
			// An empty reply hides progress (0) and then shows the network-failure warning (5).
			if( xml.length() == 0 ){
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(5);
			} else {
				try{		        	
					NodeList contents = Helper.getXMLNodeList(xml);
					
					if( contents != null && contents.getLength() != 0 ){
						int length = contents.getLength();
						historyCount = length;
						
						hlist = new ArrayList<HistoryData>();
						for( int j = 0; j < length; j++ ){		    				
							Node n = contents.item(j); 
							// The title is the node's first attribute.
							String title = n.getAttributes().item(0).getNodeValue();
							// Video posts store the movieupdate prefix, a link, ten dashes and the
							// text. Adding 12 skips the ten dashes and the two line-break
							// characters after them, so only the typed text is kept.
							if( title.startsWith( getResources().getString(R.string.movieupdate) ) ){
								title = title.substring(title.indexOf("----------") + 12);
							}
							HistoryData mdata = new HistoryData(title);
							hlist.add(mdata);					    		        	
						}
						
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				}catch( Exception e ){
    				handler.sendEmptyMessage(1);
    			}
				
				// Message 0 always follows, hiding progress and clearing bHistorying whichever
				// dialog was chosen.
				handler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * Loads the institute's macros into list. Each node's first attribute is the numeric id and
	 * its second is the text. An empty or unreadable list still opens the dialog so macros can be
	 * added.
	 */
	public Runnable getMacro = new Runnable(){
		public void run(){
			String xml = DBHandler.SelectMacroByInstituteID("http://content.example", instituteID);
			if( xml.length() == 0 ){
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(5);
			} else {
				list = new ArrayList<MacroData>();
				try{												    								        	
					NodeList contents = Helper.getXMLNodeList(xml);
					
					if( contents != null && contents.getLength() != 0 ){
						int length = contents.getLength();
						macroCount = length;
						
						for( int j = 0; j < length; j++ ){					
							Node n = contents.item(j);
							NamedNodeMap attrs = n.getAttributes();
							// A non-numeric id throws, which the catch turns into an empty count
							// while keeping the items parsed so far.
							int id = Integer.parseInt( attrs.item(0).getNodeValue() );
							String title = attrs.item(1).getNodeValue();
							MacroData mdata = new MacroData(title, id);							
							list.add(mdata);					    		        	
						}
						
						handler.sendEmptyMessage(3);
					} else {
						macroCount = 0;
						handler.sendEmptyMessage(3);
					}
				}catch( Exception e ){
    				macroCount = 0;
    				handler.sendEmptyMessage(3);
    			}
				
				handler.sendEmptyMessage(0);
			}
		}
	};	
	
	/**
	 * Daemon threads do not keep the process alive if the activity goes away mid-request.
	 */
	public void startHistoryThread(){
        Thread thr= new Thread( getHistory );    			
        thr.setDaemon(true);
        thr.start();
	}
	
	public void startMacroThread(){
        Thread thr= new Thread( getMacro );    			
        thr.setDaemon(true);
        thr.start();
	}
	
	private Thread mThread;
	/**
	 * sendContent handles single-target entries; startThreadMulti runs the multi-recipient
	 * variant.
	 */
	public void startThread(){        				
        mThread = new Thread( sendContent );    			
        mThread.setDaemon(true);
        mThread.start();		
	}
	
	public void startThreadMulti() {
		mThread = new Thread(sendContentMulti);
		mThread.setDaemon(true);
		mThread.start();

	}
	
	/**
	 * Notifies the administrator side about this student and institute; the other arguments are
	 * fixed values passed as they stand.
	 */
	public void sendPushAdmin(){		
		DBHandler.dopush_to_admin("http://content.example", 3, "6", "", studentID, instituteID);
	}		

	/**
	 * Pushes only published entries, never saves. The target is the student, division or institute
	 * id, depending on BulletinListType.
	 */
	public void sendPush(){
		if( !bSave ){
			//do push		
			new Thread(new Runnable() {
				public void run() {
					if( BulletinListType == 0 )
						DBHandler.dopush("http://content.example", BulletinListType, "" + BulletinListType, "", "" + studentID);
					else if( BulletinListType == 1 )
						DBHandler.dopush("http://content.example", BulletinListType, "" + BulletinListType, "", "" + divisionID);
					else
						DBHandler.dopush("http://content.example", BulletinListType, "" + BulletinListType, "", "" + instituteID);
				}
			}).start();
		}		
	}
	
	/**
	 * Pushes a published multi-recipient entry to every id in multi_studentID.
	 */
	public void sendPushMulti(){
		if( !bSave ){
			//do push		
			new Thread(new Runnable() {
				public void run() {					
					DBHandler.dopush("http://content.example", 3, "0", "", multi_studentID);
				}
			}).start();
		}		
	}
	
	/**
	 * Posts a video entry: the image name points to a shared movie picture, and the text carries a
	 * store link with the video id. It then fills the result intent, clears the draft and closes
	 * the screen.
	 */
	public void sendYouTube(String date_time) {
		String fname;
		
		// The number of ../ steps differs because bulletin image folders sit one level deeper than
		// student folders.
		if( BulletinListType == 0 )
        	fname = "../../../movie.jpg";
        else
        	fname = "../../../../movie.jpg";
		
		// The posted text is the movieupdate string, a store link carrying this package name and
		// the ytid, a line of ten dashes, then the typed text. getHistory cuts at those dashes.
		String ostr = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + mTitleView.getText().toString();
		// Quotes are stripped before encoding, as in the other send paths; the stripped but
		// unencoded text goes back as Title.
		ostr = ostr.replace("\'", "");
		String str = ostr;
		
		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		
		// bPar is 1 for users other than levels 1 and 3 and selects the branch that resets read
		// flags and notifies the administrator.
		int bPar = 1;
		if( myApp.iLevel == 1 || myApp.iLevel == 3 )
			bPar = 0;
		
		String result;

		if (bModifying) {
			// Set to -1 before the update; only the non-video modify path in sendContent returns
			// this value as MorePicCount.
			morePicCount = -1;
			
			result = DBHandler.UpdateContentWithoutPic("http://content.example", str, contentID, instituteID);
		} else if (bSave) {					
			if (BulletinListType == 0)
				result = DBHandler.InsertContentSave("http://content.example", studentID, instituteID, -1, str, date_time, fname, 0, 0);
			else if (BulletinListType == 1)
				result = DBHandler.InsertContentSave("http://content.example", -1, instituteID, divisionID, str, date_time, fname, 1, 0);
			else
				result = DBHandler.InsertContentSave("http://content.example", -1, instituteID, divisionID, str, date_time, fname, 2, 0);

		} else {
			if (BulletinListType == 0)
				result = DBHandler.InsertContent("http://content.example", studentID, instituteID, -1, str, date_time, fname, 0, 0, bPar);
			else if (BulletinListType == 1)
				result = DBHandler.InsertContent( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 1, 0, 0);
			else
				result = DBHandler.InsertContent( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 2, 0, 0);
		}

		// An edited entry keeps its id, so the result only carries the new text back to the
		// caller.
		if ( result.startsWith("ok") && bModifying) {			
			Intent i = new Intent();
			i.putExtra("ContentID", contentID);
			i.putExtra("Title", ostr);
			i.putExtra("Date_Time", date_time);
			i.putExtra("FileName", fname);
			i.putExtra("ContentsCount", 0);

			i.putExtra("MorePicCount", 0);

			setResult(Activity.RESULT_OK, i);

		} else if (result.startsWith("ok") && bPar == 1) {
			// do reset studentreadflag
			DBHandler.ResetStudentReadflag( "http://content.example", date_time, ContentsCount, studentID);

			// --> max content id getting
			result = DBHandler.MaxContentIDByStudentID( "http://content.example", studentID);
			// The id reply has its last character removed before parsing, as in the macro id.
			contentID = Integer.parseInt( result.substring(0, result.length() - 1) );

			Intent i = new Intent();
			i.putExtra("ContentID", contentID);
			i.putExtra("Title", ostr);
			i.putExtra("Date_Time", date_time);
			i.putExtra("FileName", fname);
			i.putExtra("ContentsCount", ContentsCount + 1);
			i.putExtra("MorePicCount", morePicCount);
			i.putExtra("SaveCount", SaveCount);
			setResult(Activity.RESULT_OK, i);
			
			// After success, both draft copies are removed so onResume will not offer them again.
			SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.remove("TEMP");
    		edit.commit();
    		
    		File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
            if ( f_key.exists()) {
                f_key.delete();
            }
			
			// do push admin			
			sendPushAdmin();

		} else if (result.startsWith("ok") && !bModifying) {
			// Read flags are reset only for single-student entries; the latest id then comes from
			// the student, division or institute list.
			if (BulletinListType == 0 && !bModifying) {
				// do reset studentreadflag
				DBHandler.ResetStudentReadflag( "http://content.example", date_time, ContentsCount, studentID);
			}

			// --> max content id getting
			if (BulletinListType == 0)
				result = DBHandler.MaxContentIDByStudentID( "http://content.example", studentID);
			else if (BulletinListType == 1)
				result = DBHandler.MaxContentIDByDivisionID( "http://content.example", divisionID);
			else
				result = DBHandler.MaxContentIDByInstituteID( "http://content.example", instituteID);
			contentID = Integer.parseInt( result.substring(0, result.length() - 1) );

			Intent i = new Intent();
			i.putExtra("ContentID", contentID);
			i.putExtra("Title", ostr);
			i.putExtra("Date_Time", date_time);
			i.putExtra("FileName", fname);
			i.putExtra("ContentsCount", ContentsCount + 1);
			i.putExtra("MorePicCount", morePicCount);

			// IsSent 0 and SaveCount + 1 tell the caller the entry was only saved.
			if (bSave) {
				i.putExtra("IsSent", 0);
				i.putExtra("SaveCount", SaveCount + 1);
			} else {
				i.putExtra("SaveCount", SaveCount);
			}
			setResult(Activity.RESULT_OK, i);
			
			SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.remove("TEMP");
			edit.commit();
			
			File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
            if ( f_key.exists()) {
                f_key.delete();
            }

			// do push
			sendPush();
			
			// The result toast is posted to the handler because this method runs on the send
			// thread.
			if (bModifying) {
				handler.sendEmptyMessage(1002);
			} else if (bSave) {
				handler.sendEmptyMessage(1000);
			} else {
				handler.sendEmptyMessage(1001);
			}
		} else { 	
			// Any reply not starting with ok ends the screen without setting a result.
			Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(7);
			finish();
		}

		handler.sendEmptyMessage(7);
		finish();
	}
	
	/**
	 * Single-target send or save. It gets a timestamp and file name, uploads the thumbnail,
	 * inserts or updates the entry, then uploads the medium and large images plus any extra
	 * pictures, returns the result intent and finishes. Folder paths follow BulletinListType.
	 */
	public Runnable sendContent = new Runnable (){
		public void run() {
			// A looper is prepared so Toast can be created directly on this worker thread.
			Looper.prepare();
				
			setDateTimeFname();
				
			String date_time = t_date_time;
				
			boolean bLargeOK = true;
			
			if( bYoutube ){
				sendYouTube(date_time);
			} else {				
		        String fname;
		        // Images are named from the timestamp plus the target id: _<studentID>.jpg,
		        // _<divisionID>d.jpg or _<instituteID>i.jpg.
		        if( bSendReady ){        	
		        	if( BulletinListType == 0 )
		        		fname = t_fname + "_" + studentID + ".jpg";		        	
		        	else if( BulletinListType == 1 )
		        		fname = t_fname + "_" + divisionID + "d.jpg";	 //bulletin division
		        	else
		        		fname = t_fname + "_" + instituteID + "i.jpg";   //bulletin all
		        	
		        } else { 
		        	if( BulletinListType == 0 )
		        		fname = "../../../nophoto.jpg";
		        	else
		        		fname = "../../../../nophoto.jpg";
		        	
		        	// Without a picture, no image work is done and only the placeholder name is
		        	// sent.
		        	bNewWriting = false;
		        }
		    	
		    	try{		    		
		    		boolean res = true;
		    		// The thumbnail is uploaded before the entry is created, so a failed upload
		    		// leaves no entry on the server.
		    		if( bNewWriting ){
		        		//generate small image file & local file
		    			createSmallImage();
				
		    			if( BulletinListType == 0 ){
		    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/" + studentID + "/small/", fname, false );
			    			if( !res ){
			    				// A failed upload asks the server to create the folder, using a
			    				// kind code of 2, 1 or 0 that matches the path, and then tries
			    				// once more.
			    				DBHandler.CreateFolder( "http://content.example", instituteID, studentID, 2);
			    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/" + studentID + "/small/", fname, false );		    				
			    			}
		    			} else if( BulletinListType == 1 ){
		    				//bulletin division
		    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/" + divisionID + "/small/", fname, false );
			    			if( !res ){
			    				DBHandler.CreateFolder( "http://content.example", instituteID, divisionID, 1);
			    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/" + divisionID + "/small/", fname, false );		    				
			    			}
		    			} else {
		    				//bulletin all
		    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/All/small/", fname, false );
			    			if( !res ){
			    				DBHandler.CreateFolder( "http://content.example", instituteID, divisionID, 0);
			    				res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/All/small/", fname, false );		    				
			    			}
		    			}
		    		}		    		    		
			    							       	
			    	// res stays true when no thumbnail was uploaded, so text-only entries always
			    	// go on to the database call.
			    	if( res ){
			    		String str = mTitleView.getText().toString();
						str = str.replace("\'", "");
			    		
			    		try{
			        		str = URLEncoder.encode(str, "UTF-8");
			        	} catch(UnsupportedEncodingException e){
			        		
			        	}			        
			        	
						// bPar is 0 for levels 1 and 3, which sends them through the
						// institute-style branch below.
						int bPar = 1;
						if( myApp.iLevel == 1 || myApp.iLevel == 3 )
							bPar = 0;
		        			
		        		String result;
		        		
		        		// When modifying, a new picture replaces the stored file name and extra
		        		// count, otherwise only the text changes and the old file name is returned
		        		// to the caller.
		        		if ( bModifying ) { 				        			
		        			if( bNewWriting ){		        				
				            	result = DBHandler.UpdateContentWithPic( "http://content.example", str, fname, contentID, instituteID, morePicCount );			            		
		        			} else {
		        				morePicCount = -1;		        				
			            		result = DBHandler.UpdateContentWithoutPic( "http://content.example", str, contentID, instituteID );
			           			
			           			fname = o_fname;
		        			} 	        		        			        			
			        	} else if( bSave ) {
			        		if( BulletinListType == 0 )
			        			result = DBHandler.InsertContentSave( "http://content.example", studentID, instituteID, -1, str, date_time, fname, 0, morePicCount);
			        		else if( BulletinListType == 1 )
			        			result = DBHandler.InsertContentSave( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 1, morePicCount);
			        		else
			        			result = DBHandler.InsertContentSave( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 2, morePicCount);
			        	} else {			        		
			        		if( BulletinListType == 0 )
			        			result = DBHandler.InsertContent( "http://content.example", studentID, instituteID, -1, str, date_time, fname, 0, morePicCount, bPar);
			        		else if( BulletinListType == 1 )
			        			result = DBHandler.InsertContent( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 1, morePicCount, 0);
			        		else
			        			result = DBHandler.InsertContent( "http://content.example", -1, instituteID, divisionID, str, date_time, fname, 2, morePicCount, 0);
			        	}					        										        	
						
			        	// Branch for users with bPar set. It resets read flags, looks up the new
			        	// id for fresh entries, returns the result, clears the draft and uploads
			        	// images to the student folders.
			        	if (result.startsWith("ok") && bPar == 1) { 
			        		//do reset studentreadflag
			        		DBHandler.ResetStudentReadflag( "http://content.example", date_time, ContentsCount, studentID );
			        			
			        		//--> max content id getting
			        		if( !bModifying ){
			        			result = DBHandler.MaxContentIDByStudentID( "http://content.example", studentID);
			        			contentID = Integer.parseInt( result.substring(0, result.length() - 1) );
			        		}
			        							        			
			        		Intent i = new Intent();
			        		i.putExtra("ContentID", contentID);
			        		i.putExtra("Title", mTitleView.getText().toString());
			        		i.putExtra("Date_Time", date_time);
			        		i.putExtra("FileName", fname);
			        		i.putExtra("ContentsCount", ContentsCount + 1);
			        		i.putExtra("MorePicCount", morePicCount);
			        		i.putExtra("SaveCount", SaveCount);
			        		setResult(Activity.RESULT_OK, i);
			        			        			        			
			        		SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			        		SharedPreferences.Editor edit = settings.edit();
			        		edit.remove("TEMP");
			        		edit.commit();
			        		
			        		File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
			                if ( f_key.exists()) {
			                    f_key.delete();
			                }
			        		
			        		// The 512-pixel file is uploaded first, then the large version from
			        		// the source file with the accumulated rotation. A failed large upload
			        		// is retried once and only toasts if it fails again.
			        		if( bNewWriting ){
			    				//lets do file upload
			    				res = Helper.uploadFile( mTempUri.getPath(), "images/" + instituteID + "/" + studentID + "/", fname, false );
			    				String dirp = "images/" + instituteID + "/" + studentID + "/large/";
			    				res = Helper.uploadFile( o_path, dirp, fname, true, rotate_angle );
			    				
			    				if( !res ){
			    					res = Helper.uploadFile( o_path, dirp, fname, true, rotate_angle );
			    					if( !res ){
			    						runOnUiThread(new Thread(new Runnable() {									
											@Override
											public void run() {
												Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
			    							}
			    						}));
			    					}
			    				}
			    				
			    				// bLargeOK stays true only if the large image and every extra
			    				// picture went up; it decides whether the success toast is shown.
			    				bLargeOK = bLargeOK & res;
			    				
			    				if( morePicCount > 0 ){
			    					bLargeOK = bLargeOK & sendMorePics(dirp, fname);
			    				}
			    				
			    				//delete the temporary image files
			    				deleteFiles();
			    			}			        		
			        			        			
			        		//do push admin			        						        		
			        		sendPushAdmin();
			        				        		
			        	} else if( result.startsWith("ok") ){						        		
			        		// Branch for levels 1 and 3: the same steps, with folders and id
			        		// lookup chosen by BulletinListType.
			        		if( BulletinListType == 0 ){   
		    					if( !bModifying ){		
		    						//do reset studentreadflag
		    						DBHandler.ResetStudentReadflag( "http://content.example", date_time, ContentsCount, studentID );
		    					}
		    				}
		    				
		    				if( !bModifying ){
		    					//--> max content id getting
		    					if( BulletinListType == 0 ) 
		    						result = DBHandler.MaxContentIDByStudentID( "http://content.example", studentID);
		    					else if( BulletinListType == 1 )
		    						result = DBHandler.MaxContentIDByDivisionID( "http://content.example", divisionID);
		    					else
		    						result = DBHandler.MaxContentIDByInstituteID( "http://content.example", instituteID);
		    					contentID = Integer.parseInt( result.substring(0, result.length() - 1) );
		    				}
		    				
		    				Intent i = new Intent();
		    				i.putExtra("ContentID", contentID);
		    				i.putExtra("Title", mTitleView.getText().toString());
		    				i.putExtra("Date_Time", date_time);
		    				i.putExtra("FileName", fname);
		    				i.putExtra("ContentsCount", ContentsCount + 1);
		    				i.putExtra("MorePicCount", morePicCount);
		    		        if( bSave ){
		    		        	i.putExtra("IsSent", 0);
		    		        	i.putExtra("SaveCount", SaveCount+1);
		    		        } else {
		    		        	i.putExtra("SaveCount", SaveCount);
		    		        }
		    				setResult(Activity.RESULT_OK, i);
		    				
		    				SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
		    				SharedPreferences.Editor edit = settings.edit();
		    				edit.remove("TEMP");
		    	    		edit.commit();
		    	    		
		    	    		File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
		    	            if ( f_key.exists()) {
		    	                f_key.delete();
		    	            }
		    	    		
		    	    		if( bNewWriting && !bModifying && morePicCount == 0 ){
		    	    				    	    			
		    	    		}		    				
		    				
		    				// Uploads go to the folders matching the target, then the extra
		    				// pictures go to the same large folder under numbered names.
		    				if( bNewWriting ){
		    					//lets do file upload
		    					if( BulletinListType == 0 )
		    						res = Helper.uploadFile( mTempUri.getPath(), "images/" + instituteID + "/" + studentID + "/", fname, false );
		    					else if( BulletinListType == 1 )
		    						res = Helper.uploadFile( mTempUri.getPath(), "images/" + instituteID + "/Bulletin/" + divisionID + "/", fname, false );
		    					else 	
		    						res = Helper.uploadFile( mTempUri.getPath(), "images/" + instituteID + "/Bulletin/All/", fname, false );
		    					if( bModifying && morePicCount == 0 ){
		    						
		    					}
		    					String dirp;
		    					if( BulletinListType == 0 )
		    						dirp = "images/" + instituteID + "/" + studentID + "/large/";
		    					else if( BulletinListType == 1 )
		    						dirp = "images/" + instituteID + "/Bulletin/" + divisionID + "/large/";		    						
		    					else
		    						dirp = "images/" + instituteID + "/Bulletin/All/large/";		    						
			    				
		    					res = Helper.uploadFile( o_path, dirp, fname, true, rotate_angle );
			    				
			    				if( !res ){
			    					res = Helper.uploadFile( o_path, dirp, fname, true, rotate_angle );
			    					if( !res ){
			    						runOnUiThread(new Thread(new Runnable() {									
											@Override
											public void run() {
												Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
			    							}
			    						}));
			    					}		    						    					
			    				}
			    				
			    				bLargeOK = bLargeOK & res;
			    				
			    				if( morePicCount > 0 ){
			    					bLargeOK = bLargeOK & sendMorePics(dirp, fname);
			    				}
			    				
			    				//delete the temporary image files
			    				deleteFiles();	
			    				
			    				// Edited entries are never pushed again.
			    				if( !bModifying ){			    				
			    					sendPush();
			    				}
		    				} else {
		    					// A new entry without any picture is still pushed; one that keeps
		    					// an existing picture is not.
		    					if( !bSendReady ){
		    						if( !bModifying )
		    							sendPush();
		    					}
		    				}		    				
		    				
		    				// The failure toasts come from the uploads, so the success toast is
		    				// shown only when every large upload worked.
		    				if( bLargeOK ){		    					
		    					if (bModifying)
		    						Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
		    					else if ( bSave )
		    						Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();		    						
		            			else
		            				Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
		    				}			        			
			        	} else { 	
							runOnUiThread( new Thread ( 
								new Runnable ()
								{									
									@Override
									public void run()
									{
										Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
									}
								}));			        			
			        		handler.sendEmptyMessage(7);
							finish();
			        	}			    		
			    	} else {
						runOnUiThread( new Thread ( 
							new Runnable(){
								@Override
								public void run(){
									Toast.makeText(Writing.this, getResources().getString(R.string.sendfail), Toast.LENGTH_SHORT).show();
								}
							}
						));
		    		
		    			handler.sendEmptyMessage(7);
		    			finish();
		    		}
			    	
		    	} catch( Exception e ){           	    		
		    		runOnUiThread( new Thread(
						new Runnable(){
							@Override
							public void run(){
								Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_SHORT).show();
							}
						}
		    		));
		    		
		    		handler.sendEmptyMessage(7);    	    		
					finish();
		    	} finally {
		    		handler.sendEmptyMessage(7);
					finish();
		    	}
		    	
		    	// Looper.loop blocks this thread until its looper quits, so bSending is reset only
		    	// after that.
		    	Looper.loop();
		    	bSending = false;
			}
		}
	};
	
	/**
	 * Writes bmlarge as JPEG quality 60 to mTempLargeUri; any exception is swallowed, leaving the
	 * file empty or absent.
	 */
	public void createLargeImage(){
		try {
			File fileCacheItem = new File( mTempLargeUri.getPath() );
			fileCacheItem.createNewFile();
			OutputStream out_small = new FileOutputStream(fileCacheItem);
		
			bmlarge.compress(Bitmap.CompressFormat.JPEG, 60, out_small);
			out_small.flush();		
			out_small.close();
		} catch( Exception e ){
    		
    	}
	}
	
	/**
	 * Writes the 512-pixel bm at quality 40 to mTempUri and the 90x90 thumbnail at quality 70 to
	 * mTempSmallUri; the send paths upload both afterwards. Exceptions are swallowed.
	 */
	public void createSmallImage(){
		try {
			File fileCacheItem = new File( mTempUri.getPath() );
			fileCacheItem.createNewFile();
			OutputStream out_small = new FileOutputStream(fileCacheItem);
		
			bm.compress(Bitmap.CompressFormat.JPEG, 40, out_small);
			out_small.flush();		
			out_small.close();
				
			fileCacheItem = new File( mTempSmallUri.getPath() );
			fileCacheItem.createNewFile();
			out_small = new FileOutputStream(fileCacheItem);
		
			bmsmallcropped.compress(Bitmap.CompressFormat.JPEG, 70, out_small);
			out_small.flush();		
			out_small.close();
		} catch( Exception e ){
    		
    	}
	}
	
	/**
	 * Asks the server for its time, expecting at least six underscore-separated parts, and tries
	 * up to three times before falling back to the phone clock. The parts then become both the
	 * stored timestamp and the image base name.
	 */
	public void setDateTimeFname(){
		t_date_time = DBHandler.GetTimeFromServer("http://content.example");
		t_date_time = t_date_time.replaceAll("\\n", "");
		String[] list = t_date_time.split("_");
		if( list.length < 6 ){
			t_date_time = DBHandler.GetTimeFromServer("http://content.example");
			t_date_time = t_date_time.replaceAll("\\n", "");
			
			list = t_date_time.split("_");
			
			if( list.length < 6 ){
				t_date_time = DBHandler.GetTimeFromServer("http://content.example");
				t_date_time = t_date_time.replaceAll("\\n", "");
				
				list = t_date_time.split("_");
			}						
			// Without the server's time the phone's clock gives the date and the file name.
			if( list.length < 6 )
				list = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()).split("_");
		}
		// Parts 1 to 5 are padded to two digits, so a month part 7 becomes 07; the year part is
		// left as is.
		for (int i = 1; i <= 5; i++) {
			if (list[i].length() == 1)
				list[i] = "0" + list[i];
		}
		t_date_time = list[0] + "-" + list[1] + "-" + list[2] + " " + list[3] + ":" + list[4] + ":" + list[5];
		t_fname = list[0] + "_" + list[1] + "_" + list[2] + "_" + list[3] + "_" + list[4] + "_" + list[5];
	}
	
	/**
	 * Position shown in the progress counter; the main picture is 1, so extra pictures count from
	 * 2.
	 */
	int cur_send = 1;
	/**
	 * Decodes and uploads each extra picture under the main file name with a numbered suffix. Each
	 * upload is retried once; a second failure toasts and stops, returning false.
	 */
	public boolean sendMorePics( String dir, String fname ){
		boolean res;
		
		for( int i = 0; i < morePicCount; i++ ){
			cur_send = i + 2;
			handler.sendEmptyMessage(80);
			
			// Drops .jpg and appends the index, so X_5.jpg gives X_5_1.jpg, then X_5_2.jpg.
			String fmname = fname.substring(0, fname.length() - 4) + "_" + (i+1) + ".jpg";				
			createSrcImage( morePics.get(i).sdcardPath );
			
			// createSrcImage is called for its side effect of setting o_path to this file; the
			// decoded bitmap is freed at once because the upload reads the file.
			bmsrc.recycle();
			
			res = Helper.uploadFile( o_path, dir, fmname, true );
			if( !res ){
				res = Helper.uploadFile( o_path, dir, fmname, true );
				if( !res ){
					Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();		    														
					return false;
				}
			}
			
			// A 200 ms pause separates consecutive uploads.
			try {
				Thread.sleep(200);
			} catch( Exception e ){
				
			}
		}
				
		return true;
	}
	
	/**
	 * Video post for several students: same text format as sendYouTube, stored as content type 3.
	 * On success it refreshes the institute data held by the application object before closing.
	 */
	public void sendYouTubeMulti(String date_time) {
		String fname = "../../../../movie.jpg";
		
		String str = getResources().getString(R.string.movieupdate) + " -> http://play.google.com/store/apps/details?id=" + getPackageName() + "&ytid=" + youtube_id + "& \r\n\r\n----------\r\n" + mTitleView.getText().toString();
		str = str.replace("\'", "");

		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		String result;
		
		if (bSave) {
			result = DBHandler.InsertMultipleContentSave("http://content.example", multi_studentID, instituteID, -1, str, date_time, fname, 3, 0);
		} else {
			result = DBHandler.InsertMultipleContent("http://content.example", multi_studentID, instituteID, -1, str, date_time, fname, 3, 0);
		}

		if (result.startsWith("ok")) {
			// do reset studentreadflag
			DBHandler.ResetMultiStudentReadflag("http://content.example", date_time, ContentsCount, multi_studentID);
			
			// The refreshed student list is stored in the application object for the caller screen
			// to use.
			String stu_data_xml = DBHandler.SelectInstitutesInfoData("http://content.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);			
			Intent i = new Intent();			
			myApp.t_student_data_xml = stu_data_xml;
			
			if ( bSave )
				i.putExtra("IsSent", 0);
			setResult(Activity.RESULT_OK, i);
			
			SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.remove("TEMP");
    		edit.commit();
    		
    		File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
            if ( f_key.exists()) {
                f_key.delete();
            }
			
			// do push
			sendPushMulti();

			if (bModifying)
				handler.sendEmptyMessage(1002);
			else if (bSave)
				handler.sendEmptyMessage(1000);
			else
				handler.sendEmptyMessage(1001);
		} else {
			Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(7);
			finish();
		}

		handler.sendEmptyMessage(7);
		finish();
	}
	
	/**
	 * Multi-recipient send or save. It always uses the institute-wide bulletin folders and the i
	 * file suffix, and inserts one entry for every id in multi_studentID.
	 */
	public Runnable sendContentMulti = new Runnable ()
	{
		public void run() {
			Looper.prepare();
							
			setDateTimeFname();
							
			String date_time = t_date_time;
							
			boolean bLargeOK = true;		
			if( bYoutube ){
				sendYouTubeMulti(date_time);
			} else {			
		        String fname;
		        // The placeholder here always uses the deeper bulletin path, since these images go
		        // to the All folder.
		        if( bSendReady )        	
		        	fname = t_fname + "_" + instituteID + "i.jpg";   //bulletin all		        	
		        else
		        	fname = "../../../../nophoto.jpg";
		        try{						    	       	
		        	boolean res = true;
			    	if( bSendReady ){
			    		//generate small image file & local file
			    		createSmallImage();
			    										    		
			    		res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/All/small/", fname, false );
			    		
			    		if( !res ){
			    			DBHandler.CreateFolder( "http://content.example", instituteID, divisionID, 0);
			    			res = Helper.uploadFile( mTempSmallUri.getPath(), "images/" + instituteID + "/Bulletin/All/small/", fname, false );		    			
			    		}
			    	} 
			    	
			    	if( res ){				    		
			    		String str = mTitleView.getText().toString();
						str = str.replace("\'", "");
						
						try{
			        		str = URLEncoder.encode(str, "UTF-8");
			        	} catch(UnsupportedEncodingException e){
			        		
			        	}
			        			        			    		
			        	String result;
			        	if( bSave ){
			        		result = DBHandler.InsertMultipleContentSave( "http://content.example", multi_studentID, instituteID, -1, str, date_time, fname, 3, morePicCount);
			        	} else {			        		
			        		result = DBHandler.InsertMultipleContent( "http://content.example", multi_studentID, instituteID, -1, str, date_time, fname, 3, morePicCount);
			        	}					        										        			        							        
									
			        	if (result.startsWith("ok")) { 
			        		//do reset studentreadflag
			        		DBHandler.ResetMultiStudentReadflag( "http://content.example", date_time, ContentsCount, multi_studentID );			        			
			        			
			        		String stu_data_xml = DBHandler.SelectInstitutesInfoData("http://content.example", instituteID, myApp.bNameSort, myApp.myInstituteAccessKey, myApp.iLevel);			
			        		
			        		Intent i = new Intent();			        					        		
			    			myApp.t_student_data_xml = stu_data_xml;
			    			
			    			if ( bSave )
			    				i.putExtra("IsSent", 0);
			    			setResult(Activity.RESULT_OK, i);			        			
			        			        			        			
			        		SharedPreferences settings = getSharedPreferences("G1230AC560", MODE_PRIVATE);
			        		SharedPreferences.Editor edit = settings.edit();
			        		edit.remove("TEMP");
			        		edit.commit();
			        		
			        		File f_key = new File(getFilesDir().getAbsolutePath(), "tmp_write.sto");
			                if ( f_key.exists()) {
			                    f_key.delete();
			                }
			        			        			
			        		if( bSendReady ){
			    				//lets do file upload
			        			if( morePicCount == 0 ){
			    				} else {
			    					
			    				}    					
			    				
			    				res = Helper.uploadFile( mTempUri.getPath(), "images/" + instituteID + "/Bulletin/All/", fname, false );		    					
			    				// The large copy is written to mTempLargeUri, but the large upload
			    				// reads the source file at o_path.
			    				createLargeImage();			    					
			    				res = Helper.uploadFile( o_path, "images/" + instituteID + "/Bulletin/All/large/", fname, true );			    					
			    							    					
			    				//bulletin all
			    				if( !res ){
			    					res = Helper.uploadFile( o_path, "images/" + instituteID + "/Bulletin/All/large/", fname, true );
			    					if( !res ){
			    						Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_LONG).show();
			    					}
			    				}
			    				
			    				bLargeOK = bLargeOK & res;
			    				
			    				if( morePicCount > 0 ){
			    					bLargeOK = bLargeOK & sendMorePics( "images/" + instituteID + "/Bulletin/All/large/",  fname);
			    				}
			    				
			    				//delete the temporary image files
			    				deleteFiles();			    											    				
			    			}			    							        			
			    							        			
			    			// Unlike sendContent, the push here runs for every successful insert,
			    			// with or without a picture.
			    			sendPushMulti();					    						        				
			        				        							    							        			
			    			if( bLargeOK ){
			    				if (bModifying)
			    					Toast.makeText(Writing.this, getResources().getString(R.string.successtomodify), Toast.LENGTH_SHORT).show();
			    				else if ( bSave )
			    					Toast.makeText(Writing.this, getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();		    						
			        			else
				            		Toast.makeText(Writing.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();   
			    			}			        			
			    		} else { 	
							Toast.makeText(Writing.this, getResources().getString(R.string.registerfail), Toast.LENGTH_SHORT).show();
			    		}			    		
			    	} else {
			    		Toast.makeText(Writing.this, getResources().getString(R.string.sendfail), Toast.LENGTH_SHORT).show();
			    	}							    	
			    } catch( Exception e ){           	    		
			    	Toast.makeText(Writing.this, getResources().getString(R.string.imagesendfail), Toast.LENGTH_SHORT).show();
		    	} finally {
					handler.sendEmptyMessage(7);
					finish();
				}
				
				Looper.loop();
				bSending = false;
			}
		}
	};
	
	/**
	 * Number of pictures besides the main one; morePics holds those extra pictures once the main
	 * one has been removed.
	 */
	int morePicCount = 0;
	ArrayList<CustomGallery> morePics = null;
	
	/**
	 * Scales bmsrc so its longer side is 512 pixels for display and upload, and center-crops a
	 * 90x90 thumbnail from a copy whose shorter side is 90. It then assigns new temp file URIs. A
	 * missing or failed bmsrc throws, which returns false and warns if the source was the camera.
	 */
	protected boolean createTempFiles( int type ){
		try {				
			int src_width = bmsrc.getWidth();
			int src_height = bmsrc.getHeight();				
			
			float aratio = (float)src_height / (float)src_width;
			
			// Landscape case. A 1000x750 source has ratio 0.75, giving bm of 512x384 and bmsmall
			// of 120x90, cropped from x = (120 - 90) / 2 = 15.
			if( 1 > aratio ){
				bm = Bitmap.createScaledBitmap(bmsrc, 512, (int)(512*aratio), true);
				bmsrc.recycle();							
				
				bmsmall = Bitmap.createScaledBitmap(bm, (int)(90 / aratio), 90, true);				
		    	bmsmallcropped = Bitmap.createBitmap( bmsmall, (bmsmall.getWidth() - 90)/2, 0, 90, 90);
		    	
		    	bmsmall.recycle();
			} else {
				// Portrait case. A 750x1000 source has ratio about 1.333, giving bm of 384x512 and
				// bmsmall of 90x120, cropped from y = 15.
				bm = Bitmap.createScaledBitmap(bmsrc, (int)(512/aratio), 512, true);			
				bmsrc.recycle();
				
				bmsmall = Bitmap.createScaledBitmap(bm, 90, (int)(90*aratio), true);				
		    	bmsmallcropped = Bitmap.createBitmap( bmsmall, 0, (bmsmall.getHeight() - 90)/2, 90, 90);
		    	
		    	bmsmall.recycle();
			}
			
			String directory = "" + getFilesDir();
			File dir = new File(directory);
            if ( !dir.isDirectory()){
                dir.mkdirs();
            }		           
            
            // One timestamp serves as the base for all three names, so each set of files is told
            // apart by the small and large prefixes.
            String url =  "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mTempUri = Uri.fromFile(new File(directory, url));
            mTempSmallUri = Uri.fromFile(new File(directory, "small" + url));
            mTempLargeUri = Uri.fromFile(new File(directory, "large" + url)); 
            
            Drawable drawable = new BitmapDrawable(bm);
			mPhotoImageView.setImageDrawable(drawable);
            
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			
			if( type == PICK_FROM_CAMERA ){
				new AlertDialog.Builder(Writing.this)
				.setTitle("Warning")
				.setMessage( getResources().getString(R.string.cameraunavailabletryalbum) )
				.setPositiveButton( getResources().getString(R.string.confirm), null )
				.show();
			}	
			
			return false;
		}
	}
	
	/**
	 * Maps the area ratio to a power-of-two decode sample size: below 4 it stays 1, 4 to 7 gives
	 * 2, 8 to 15 gives 4, anything larger gives 8.
	 */
	public int getSampleSize( int scaleSize ){
		int sampleSize = 1;
    	
		switch( scaleSize ){
		case 0:
		case 1:
			sampleSize = 1;
			break;
		case 2:
		case 3:
    		sampleSize = 1;
    		break;
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    		sampleSize = 2;
    		break;
    	case 8:
    	case 9:
    	case 10:
    	case 11:
    	case 12:
    	case 13:
    	case 14:
    	case 15:
    		sampleSize = 4;
    		break;
    	default:
    		sampleSize = 8;
    		break;
    	}
		
		return sampleSize;
	}
	
	/**
	 * Decodes one collage tile: subsampled by area, scaled so the shorter side is 256,
	 * center-cropped to 256x256 and turned by its EXIF angle. It returns null if decoding runs out
	 * of memory three times.
	 */
	public Bitmap getMiddleBitmap( String spath ) {
		int rotation = getExifRotation( spath );
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
				
		BitmapFactory.decodeFile( spath, options );
        int srcWidth = options.outWidth;
    	int srcHeight = options.outHeight;
    	
    	// 262144 is 512 x 512. A 4000x3000 photo gives 12,000,000 / 262,144 = 45, so the sample
    	// size is 8 and the decode is about 500x375.
    	int scaleSize = (srcWidth * srcHeight) / 262144; 
    	int sampleSize = getSampleSize( scaleSize );
    	
    	BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        
        Bitmap bit = null, bitc = null;
		// On each out-of-memory error the sample size grows by one and the decode is tried again,
		// up to three attempts in all.
		try {
        	bit = BitmapFactory.decodeFile( spath, opts );         		        
    	} catch(OutOfMemoryError e) {            	
    		opts.inSampleSize = sampleSize + 1;
    		try{
    			bit = BitmapFactory.decodeFile( spath, opts );
    		}catch(OutOfMemoryError e2){
    			opts.inSampleSize = sampleSize + 2;
    			try{
    				bit = BitmapFactory.decodeFile( spath, opts );
    			} catch(OutOfMemoryError e3){
    				return bitc;
    			}
    		}	  	  		
    	}  					    	
		
		int src_width = bit.getWidth();
		int src_height = bit.getHeight();
		
		float aratio = (float)src_height / (float)src_width;
				
		// A 500x375 tile has ratio 0.75 and scales to 341x256, then is cropped from x = (341 -
		// 256) / 2 = 42.
		if( 1 > aratio ){
			bit = Bitmap.createScaledBitmap(bit, (int)(256/aratio), 256, true);							
	    	bitc = Bitmap.createBitmap( bit, (bit.getWidth() - 256)/2, 0, 256, 256);
	    	
	    	bit.recycle();
		} else {			
			bit = Bitmap.createScaledBitmap(bit, 256, (int)(256*aratio), true);							
	    	bitc = Bitmap.createBitmap( bit, 0, (bit.getHeight() - 256)/2, 256, 256);
	    	
	    	bit.recycle();
		}
		
		// The crop is rotated about its center; if this runs out of memory the unrotated crop is
		// kept.
		if( rotation != 0 && bitc != null ){
			Matrix m = new Matrix();			
			m.setRotate(rotation, (float) bitc.getWidth() / 2, (float) bitc.getHeight() / 2);
			try {
				bitc = Bitmap.createBitmap(bitc, 0, 0, bitc.getWidth(), bitc.getHeight(), m, true);
			} catch (OutOfMemoryError ex) {
				
			}
		}
		
		return bitc;
	}
	
	/**
	 * Decodes the main picture through createTempFiles, then replaces bm with a white collage of
	 * 256-pixel tiles: two side by side for one extra picture, three in a 2x2 grid for two, four
	 * for three or more. With no extras, the single image is kept. The result of createTempFiles
	 * decides success.
	 */
	public boolean createMultiSrcImage( String path ){
		createSrcImage( path );
		
		boolean res = createTempFiles( PICK_FROM_ALBUM );
		switch( morePics.size() ){
		case 1:
			// Tiles are placed at offsets 5 and 266, leaving a 5-pixel gap after a 256-pixel tile.
			bm = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			Bitmap bit = getMiddleBitmap( path );
			canvas.drawBitmap( bit, 5, 5, null);
			bit.recycle();
			
			bit = getMiddleBitmap( morePics.get(0).sdcardPath );
			canvas.drawBitmap( bit, 266, 5, null);
			bit.recycle();			
			
			// The 512x256 collage shrinks to 90x45 and is drawn onto the white 90x90 thumbnail at
			// y = 90 / 4 = 22, roughly centered.
			Bitmap bmsmallcropped2 = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight()/2, true);							
			
			Canvas cvs = new Canvas(bmsmallcropped);
			cvs.drawColor(Color.WHITE);				
			cvs.drawBitmap(bmsmallcropped2, 0, bmsmallcropped.getHeight()/4, null);
			
			Drawable drawable = new BitmapDrawable(bm);			
			mPhotoImageView.setImageDrawable(drawable);
			
			break;
		case 2:
			// For square collages the thumbnail is simply the whole 512x512 image scaled to 90x90.
			bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			
			canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);
			
			bit = getMiddleBitmap( path );
			canvas.drawBitmap( bit, 5, 5, null);
			bit.recycle();
			
			bit = getMiddleBitmap( morePics.get(0).sdcardPath );
			canvas.drawBitmap( bit, 266, 5, null); 
			bit.recycle();
			
			bit = getMiddleBitmap( morePics.get(1).sdcardPath );
			canvas.drawBitmap( bit, 5, 266, null);
			bit.recycle();			
			
			bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);										
			
			drawable = new BitmapDrawable(bm);			
			mPhotoImageView.setImageDrawable(drawable);
			
			bit = null;
			
			break;
		default:	
			// With no extra pictures, the single-photo images from createTempFiles stay as they
			// are.
			if( morePics.size() == 0 ){
				
			} else {
				// Only the first three extra pictures appear in the collage; sendMorePics still
				// uploads all of them.
				bm = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
				
				canvas = new Canvas(bm);
				canvas.drawColor(Color.WHITE);
				
				bit = getMiddleBitmap( path );
				canvas.drawBitmap( bit, 5, 5, null);
				bit.recycle();
				
				bit = getMiddleBitmap( morePics.get(0).sdcardPath );
				canvas.drawBitmap( bit, 266, 5, null); 
				bit.recycle();			
				
				bit = getMiddleBitmap( morePics.get(1).sdcardPath );
				canvas.drawBitmap( bit, 5, 266, null);
				bit.recycle();
											
				bit = getMiddleBitmap( morePics.get(2).sdcardPath );
				canvas.drawBitmap( bit, 266, 266, null);
				bit.recycle();
				
				bmsmallcropped = Bitmap.createScaledBitmap(bm, bmsmallcropped.getWidth(), bmsmallcropped.getHeight(), true);										
				
				drawable = new BitmapDrawable(bm);			
				mPhotoImageView.setImageDrawable(drawable);
			}						
			
			break;
		}
		
		return res;
	}
	
	/**
	 * Decodes the file at path into bmsrc, subsampled by image area, turned by its EXIF angle, and
	 * records the path in o_path for the large upload. If all three decode attempts run out of
	 * memory, it returns with bmsrc unchanged.
	 */
	public void createSrcImage( String path ){
		o_path = path;
		int rotation = getExifRotation( path );
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds no pixels are loaded; this call only fills outWidth and
		// outHeight.
		bmsrc = BitmapFactory.decodeFile(path, options);
		int srcWidth = options.outWidth;
    	int srcHeight = options.outHeight;
    	
    	// 1048576 is 1024 x 1024. A 4000x3000 photo gives 11, hence sample size 4 and a decode of
    	// about 1000x750.
    	int scaleSize = (srcWidth * srcHeight) / 1048576;
    	int sampleSize = getSampleSize( scaleSize );
    	
    	BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        try {
        	bmsrc = BitmapFactory.decodeFile( path, opts );         		        
    	} catch(OutOfMemoryError e) {            	
    		opts.inSampleSize = sampleSize + 1;
    		try{
    			bmsrc = BitmapFactory.decodeFile( path, opts );
    		}catch(OutOfMemoryError e2){
    			opts.inSampleSize = sampleSize + 2;
    			try{
    				bmsrc = BitmapFactory.decodeFile( path, opts );
    			} catch(OutOfMemoryError e3){
    				return;
    			}
    		}	  	  		
    	}    	
        
        // The turn is applied to the pixels here, so the display image is upright even though the
        // file keeps its EXIF tag.
        if( rotation != 0 && bmsrc != null ) {			
			Matrix m = new Matrix();
			
			m.setRotate(rotation, (float) bmsrc.getWidth() / 2, (float) bmsrc.getHeight() / 2);
			try {
				bmsrc = Bitmap.createBitmap(bmsrc, 0, 0, bmsrc.getWidth(),
						bmsrc.getHeight(), m, true);
			} catch (OutOfMemoryError ex) {

			}
		}    
	}
	
	/**
	 * Always hides the progress views first. Only successful results are handled: previous bitmaps
	 * are dropped and the camera, single-pick or multi-pick result becomes the new picture state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		handler.sendEmptyMessage(0);
		if(resultCode == RESULT_OK)
		{
			super.onActivityResult(requestCode, resultCode, data);									
			bmsrc = null;
			bmlarge = null;
			bm = null;
			bmsmall = null;
			bmsmallcropped = null;
						
			switch( requestCode ){
				case PICK_FROM_CAMERA:				
					// A camera or single pick replaces any earlier collage, so the extra count is
					// reset and earlier temp files are removed.
					morePicCount = 0;
					deleteFiles();
					
					createSrcImage( mCurrentPhotoPath );
					
	            	if( createTempFiles( PICK_FROM_CAMERA ) ){
	            		bNewWriting = true;
						bSendReady = true;
						
						findViewById(R.id.btnRotate).setVisibility(Button.VISIBLE);
	            	}				
				break;
				
				case PICK_FROM_ALBUM:	
					morePicCount = 0;
					deleteFiles();
					try {   
				        String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA};
				        // The picker's content URI is resolved to a file path through the DATA
				        // column, because the decoder and the large upload need a real file.
				        Cursor cursorImages = getContentResolver().query(data.getData(), IMAGE_PROJECTION, null, null, null);				
				        cursorImages.moveToLast();
				        
				        Uri uri = Uri.parse(cursorImages.getString(0));
				        File file = new File(cursorImages.getString(0));
				        cursorImages.close();
						
				        // Size shown in megabytes with two decimals: 3,145,728 bytes becomes 3072
				        // KB and then 3.00M.
				        long total_size = file.length();
						total_size /= 1024;
						
						float m_size = total_size / 1024.0f;
						    		                       	            
						Toast.makeText(Writing.this, getResources().getString(R.string.filesize) + String.format("%.02f", m_size) + "M", Toast.LENGTH_SHORT).show();
						
						createSrcImage( uri.getPath() );
				    	if( createTempFiles( PICK_FROM_ALBUM ) ){
				        	bNewWriting = true;
							bSendReady = true;
							
							findViewById(R.id.btnRotate).setVisibility(Button.VISIBLE);
				        }
			        } catch( Exception e ){
			        	
			        }					
				break;
				case PICK_FROM_ALBUM_MULTI:{
					// The picker returns parallel arrays: paths, first-image flags and 1-based
					// display positions.
					String[] all_path = data.getStringArrayExtra("all_path");
					boolean[] all_first = data.getBooleanArrayExtra("all_first");
					int[] all_order = data.getIntArrayExtra("all_order");
					
					morePics = new ArrayList<CustomGallery>();
					
					// The list is filled with placeholders first so set() can place each item at
					// any position.
					for( String string : all_path ){
						morePics.add( new CustomGallery() );
					}
					
					int cnt = 0;
					for( String string : all_path ){
						CustomGallery item = new CustomGallery();
						// set data to item
						item.sdcardPath = string;
						item.isFirst = all_first[cnt];
						// put item at its chosen position
						morePics.set(all_order[cnt] - 1, item);
						cnt++;
					}
									
					if( morePics.size() > 0 ){
						// Counted before the main picture is removed, so three picks give
						// morePicCount 2.
						morePicCount = morePics.size() - 1;
						// The item flagged first becomes the main image; if none is flagged, index
						// 0 is used.
						int firstIndex = 0;
						for( int i = 0; i < morePics.size(); i++ ){
							if( morePics.get(i).isFirst ){
								firstIndex = i;
								break;
							}
						}
						
						long total_size = 0;
						for( int i = 0; i < morePics.size(); i++ ){
							File file = new File( morePics.get(i).sdcardPath );
					        total_size += file.length();
						}
						
						total_size /= 1024;					
						float m_size = total_size / 1024.0f;
						    		                       	            
						Toast.makeText(Writing.this, getResources().getString(R.string.filesize) + String.format("%.02f", m_size) + "M", Toast.LENGTH_SHORT).show();
							
			   			String tmp_path = morePics.get(firstIndex).sdcardPath;
			   			morePics.remove(firstIndex);
			   			if( createMultiSrcImage( tmp_path ) ){
			   				bNewWriting = true;
							bSendReady = true;
							if( morePicCount == 0 ){
								findViewById(R.id.btnRotate).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.btnRotate).setVisibility(View.INVISIBLE);
							}
			   			}
					} else {
						//error msg						
						new AlertDialog.Builder(Writing.this)
						.setTitle(getResources().getString(R.string.choosemorethanoneimage))
						.setPositiveButton(getResources().getString(R.string.confirm), null).show();
					}					
				}
				
				break;
			}
		}
	}
	
	/**
	 * Converts the EXIF orientation tag to degrees. Missing tags, flipped or transposed values,
	 * and read errors all give 0.
	 */
	public static int getExifRotation(final String imgPath){
		int rotation = 0;
        try
        {
            String rotationAmount = new ExifInterface(imgPath).getAttribute(ExifInterface.TAG_ORIENTATION);
            if (!TextUtils.isEmpty(rotationAmount))
            {
                int rotationParam = Integer.parseInt(rotationAmount);
                switch (rotationParam)
                {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            
        }
        
        return rotation;
    }
	
	/**
	 * Deletes whichever temp image files exist; called before a new pick, after uploads and on
	 * back.
	 */
	public void deleteFiles(){
		if( mTempUri != null ){
    		File f = new File( mTempUri.getPath() );
    		if( f.exists() )
    			f.delete();
    	}
    		
    	if( mTempSmallUri != null ){
    		File fs = new File( mTempSmallUri.getPath() );
    		if( fs.exists() )
    			fs.delete();
    	}
    		
    	if( mTempLargeUri != null ){
    		File fl = new File( mTempLargeUri.getPath() );
    		if( fl.exists() )
    			fl.delete();
    	}
	}
	
	/**
	 * Recycles the bitmaps still held before requesting garbage collection.
	 */
	@Override
	protected void onDestroy() {
		if( bmsrc != null )
			bmsrc.recycle();
		if( bmlarge != null )
			bmlarge.recycle();
		if( bm != null )
			bm.recycle();
		if( bmsmall != null )
			bmsmall.recycle();
		if( bmsmallcropped != null )
			bmsmallcropped.recycle();
		if( bm != null )
			bm.recycle();
		
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Leaving with back discards this screen's temp image files.
	 */
	@Override
	public void onBackPressed() {
		
		deleteFiles();		

		super.onBackPressed();
	}
	
	@Override
	public void onAdStarted() {
	}	
	
	/**
	 * Any player error is handled as a need to update the YouTube app. The dialog opens its store
	 * page and falls back to the web store page when no app handles the market scheme.
	 */
	@Override
	public void onError(YouTubePlayer.ErrorReason arg0) {
		new AlertDialog.Builder(Writing.this)		
		.setTitle(getResources().getString(R.string.youtubeupdate))				
		.setPositiveButton( getResources().getString(R.string.goupdate), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
			    			Uri.parse("market://details?id=com.google.android.youtube"));
		    		
					startActivity(intent);
				} catch( ActivityNotFoundException anfe ){
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
			    			Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube"));
		    		
					startActivity(intent);
				}
				
				dialog.dismiss();
			}
		})
		.setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {											
				dialog.dismiss();
			}
		})
		.show();		
	}
	@Override
	public void onLoaded(String arg0) {
	}
	@Override
	public void onLoading() {
		
	}
	@Override
	public void onVideoEnded() {
		
	}
	@Override
	public void onVideoStarted() {
		
	}
	
	/**
	 * Returns the same player view that onCreate initializes, for the base activity to use.
	 */
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return (YouTubePlayerView) findViewById(R.id.youtube_view);                  
	}
	
	/**
	 * cueVideo loads the shared or stored video without starting playback.
	 */
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		player.setPlayerStateChangeListener(this);
		player.cueVideo(youtube_id);
	}
}
