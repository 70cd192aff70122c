/*
 * Shows one posted content item, with its title, an image or a cued YouTube video and two feedback
 * notes, and lets the viewer modify, delete, resend, share or blog-post it. onCreate reads the
 * item from the launching Intent, shows or hides controls by role (myApp.iLevel), list type and
 * parent flags, then starts the initialization runnable on a daemon thread to load the image and
 * count the view. Every network call through DBHandler runs on a worker thread and reports back by
 * posting an integer code to mHandler, which updates the UI on the main thread. Results go back to
 * the caller through setResult, keyed by the list position in index.
 */
package com.lorriza.g1230ac.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.AndromedaApplication;
import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.GCMIntentService;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class Contents extends YouTubeFailureRecoveryActivity  implements View.OnClickListener  , YouTubePlayer.PlayerStateChangeListener {

	
    /**
     * Request code for the Writing screen. onActivityResult only acts on this code together with
     * RESULT_OK.
     */
    private static final int MODIFY = 0;
    private static final String HOST = "http://server.example";
    /**
     * The -1 defaults mean the launching Intent gave no value. These ids are passed unchanged to
     * DBHandler calls and used in image paths.
     */
    public int ContentID = -1;
    public int StudentID = -1;
    public int InstituteID = -1;
   
    public String Title = "";
    public String Date_Time = "";
    public String FileName = "";
    public int ViewCount = 0;
    /**
     * Position of this item in the caller's list. It is returned as "Index" with every result so
     * the caller can update the right row.
     */
    public int index=-1;
    public int divisionID=-1;
    public String feedback = "";
    public String encoded_feedback = "";

    public String feedback2 = "";
    public String encoded_feedback2 = "";
    /**
     * Recomputed in onCreate: true only when myApp.iLevel is 1 or 3. It decides which buttons
     * show, which feedback note can be edited and whether views are counted.
     */
    public boolean bAdmin = true;
    /**
     * Set only after a successful modify in onActivityResult. The save result (message 30) and
     * onBackPressed read it to decide whether to return the edited title, date and file name.
     */
    public boolean bModified = false;
    AndromedaApplication myApp = null;
    private Thread mThread = null;
    /**
     * Created in onCreate on the main thread, so the messages worker threads post here are handled
     * on the UI thread. Codes: 0 show spinner, 1 hide spinner, 2 show image, 3 deleted, 4 delete
     * failed, 10 feedback sent, 20 short URL ready, 30 saved, 40 save failed.
     */
    private Handler mHandler = null;
    private ImageView iv = null;
     
    private boolean isFirst = false;
    /**
     * Returned to the caller after a delete. It is decremented first when the list type is 0.
     */
    public int ContentsCount = 0;
    public int SaveCount=0;
    /**
     * Written by the loader thread and by onActivityResult, then replaced with its scaled copy
     * when it is shown.
     */
    private Bitmap bit = null;
    /**
     * Selects which list the item came from: 0 is the per-student list, 1 a division bulletin, and
     * any other value the institute-wide bulletin. Paths, push targets and delete arguments all
     * branch on it.
     */
    public int BulletinListType;
    /**
     * Server-relative folder of the item's images, built in onCreate. DeleteFiles, the short-URL
     * request and the large-image URL use it.
     */
    public String imageDirectory ="";
    int ContentType = 0;

    /**
     * Written on the SMS worker thread and read when message 20 is handled. The message is posted
     * only after the assignment, so the handler sees the new value.
     */
    String short_url="";
    
    // youtube link begin
    boolean bYoutube = false;
    /**
     * Video id cut out of the title in onCreate. onInitializationSuccess cues it, and it is put
     * back into the title when a modified result is returned.
     */
    String youtube_id="";
    // youtube link end
   int morePicCount = 0;
    String largeimageurl = "";
    /**
     * A value of 1, which is also the default, hides the resend button (btnTrans). Any other value
     * shows it.
     */
    int isSent=1;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the user level across process recreation. Without it, myApp.iLevel could lose its
		// value when the activity is rebuilt.
		outState.putInt("iLevel", myApp.iLevel);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Writes the saved level back into the shared application object. The current value is the
		// fallback when the key is missing.
		myApp.iLevel = savedInstanceState.getInt("iLevel", myApp.iLevel);
	}


	/*
	 * YouTube Player에 관한 시작부분입니다. begin
	 */
	
	@Override
	public void onAdStarted() {
	
	}


 
	

	@Override
	public void onError(YouTubePlayer.ErrorReason reason) {
	
		// Called when the YouTube player reports an error. It offers to open the YouTube app's
		// store page so the user can update it.
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.youtubeupdate))
		.setPositiveButton(getResources().getString(R.string.goupdate), 
	    new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int whichButton) { 

				try {
					// Tries the store app's market: scheme first. If no activity handles it, the
					// catch opens the web store page instead.
					startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.google.android.youtube")));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
				}
	    
	    		dialog.dismiss();
	    	}
		}).setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int whichButton) {  
	        	dialog.dismiss();
	        	
	    	}
	    })  
		.show();  
	}
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youtube, boolean wasRestored) {
		 // Runs only after youTubeView.initialize in onCreate or onActivityResult. Registering
		 // here sends playback state events to the empty callbacks of this class.
		 youtube.setPlayerStateChangeListener(this);
		 // cueVideo loads the thumbnail and waits for the user to press play. It does not start
		 // playback.
		 youtube.cueVideo(youtube_id);
	}
	@Override
	public void onLoaded(String videoId) {
	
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
	
    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
    	// Returns the player view from the contents layout as the player provider.
    	return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }
    /*
	 * YouTube Player에 관한 시작부분입니다. end
	 */
    @Override
	public void onResume() {
		super.onResume();
		 NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		 // Removes the tray notification posted under GCMIntentService.NEW_MESSAGE, since the user
		 // is now looking at the content.
		 nm.cancel(GCMIntentService.NEW_MESSAGE);  // ID to tray.
    }

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		// Delete runs only after confirmation. It shows the spinner, then calls the server off the
		// main thread.
		case R.id.btnDelete:
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.askdelete))
			.setPositiveButton(getResources().getString(R.string.confirm), 
		    new DialogInterface.OnClickListener() {  
		        public void onClick(DialogInterface dialog, int whichButton) {    
		            // 여기에 삭제 코드를 설치
		        	mHandler.sendEmptyMessage(0);
		        	
		        	new Thread(new Runnable() {
		    			
		    			@Override
		    			public void run() {
		    				String result;
		    				// The list type picks the second and fourth arguments. Type 0 passes
		    				// ContentType and StudentID, type 1 passes 1 and divisionID, and any
		    				// other type passes 2 and InstituteID.
		    				if (BulletinListType == 0 ){
		    					result = DBHandler.DeleteContentWithSecurity( HOST, ContentID , ContentType, StudentID);
		    				} else if (BulletinListType ==1 ){
		    					result = DBHandler.DeleteContentWithSecurity( HOST, ContentID , 1 , divisionID);
		    				} else {
		    					result = DBHandler.DeleteContentWithSecurity( HOST, ContentID , 2, InstituteID);
		    				}
		    				// Success is judged only by an "ok" prefix in the server reply. Any
		    				// other reply posts message 4, which shows the delete-failed dialog.
		    				if ( result.startsWith ("ok")){
		    					if ( ContentType !=3 ) { // file not exists.
		    						DeleteFiles();
		    					}
		    					
		    					if (BulletinListType == 0 ){
		    						// Only the per-student list tracks a count. It is decremented
		    						// locally, then sent to the server, and message 3 returns it
		    						// to the caller.
		    						ContentsCount--;
				    	
				    				DBHandler.DecreaseStudentContentsCount( HOST ,StudentID, ContentsCount);
				    	
		    					}
		    					
		    			    	// Message 3 closes the screen with bDeleted=true, so the caller
		    			    	// removes the row at index.
		    			    	mHandler.sendEmptyMessage(3);
		    				} else {
		    					mHandler.sendEmptyMessage(4);
		    				}
		    			}
		    		}).start();
		        	}
		    })

		    .setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {  
		        public void onClick(DialogInterface dialog, int whichButton) {  
		        	dialog.dismiss();
		        	
		    	}
		    })  
			.show();  

			
			break;
		case R.id.btnTrans:
			// Resends the item. The reply from UpdateContentSave is ignored, and the outcome rests
			// only on ResetStudentSaveCount replying "ok".
			new Thread(new Runnable() {
				@Override
				public void run() {
		        	
					// Posting from the worker thread is allowed because mHandler belongs to the
					// main looper.
					mHandler.sendEmptyMessage(0);
					DBHandler.UpdateContentSave( HOST, ContentID , InstituteID);

					if ( DBHandler.ResetStudentSaveCount( HOST, StudentID ).startsWith("ok")){
						  
						// The push target id follows the list type: StudentID for type 0,
						// divisionID for type 1, InstituteID otherwise. The type is passed both as
						// an int and as its decimal string.
						if (BulletinListType == 0 ){
							DBHandler.dopush(  HOST , BulletinListType,"" + BulletinListType,  "", "" + StudentID);
						} else if (BulletinListType == 1 ){
							DBHandler.dopush(  HOST , BulletinListType,"" + BulletinListType,  "", "" + divisionID);
						} else{
							DBHandler.dopush(HOST, BulletinListType, "" + BulletinListType , "", "" + InstituteID);
						}
				    	// Message 30 returns SaveCount-1 and closes the screen. Message 40 keeps
				    	// the screen open with an error dialog.
				    	mHandler.sendEmptyMessage(30);
					} else {
				    	mHandler.sendEmptyMessage(40); // Save error
		
					}
					
				}
			}).start();

			break;
		case R.id.btnModify:
			
		    	// Opens the editor with the current values. onActivityResult receives the edited
		    	// fields under request code MODIFY.
		    	Intent intent = new Intent(this, Writing.class);
			    intent.putExtra("bModifying", true);
			    intent.putExtra("ContentID", ContentID);
		 	    intent.putExtra("StudentID", StudentID);
		 	    intent.putExtra("InstituteID", InstituteID);
			    intent.putExtra("Title", Title);
			    intent.putExtra("FileName", FileName);
			    intent.putExtra("ContentType", ContentType);
			    intent.putExtra("MorePicCount", morePicCount);
			    
			    // For list type 0 no BulletinListType or DivisionID extra is put, so the editor
			    // falls back to its own defaults.
			    if (BulletinListType == 1 ){
			    	intent.putExtra("BulletinListType", 1);
			    	intent.putExtra("DivisionID", divisionID);
			    }  else if ( BulletinListType == 2 ){
			    	intent.putExtra("BulletinListType", 2);
			    }
			    // youtube link begin
			    if ( bYoutube) {
			    	
			    	// Lets the editor know the title carries a video link and which video id it
			    	// holds.
			    	intent.putExtra("bYoutube", true);
				    intent.putExtra("youtube_id", youtube_id);
			    
			    }
			    // youtube link end
			    
			    startActivityForResult(intent,MODIFY);

			
			break;
		case R.id.btnSMS:

			// Asks the server for a short link to an HTML page of the item. Message 20 then offers
			// two share texts.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
		        	
		        	mHandler.sendEmptyMessage(0);
		        	
		         	
		        	if (BulletinListType == 0 ){

		        		// The second argument differs by list: type 0 passes ContentType, and the
		        		// other lists pass BulletinListType in the same slot.
		        		short_url = DBHandler.makeHTMLgetShortURL( HOST, ContentType, imageDirectory, FileName, ContentID, InstituteID, StudentID);
		        	} else {
		        		
		        		short_url = DBHandler.makeHTMLgetShortURL( HOST, BulletinListType, imageDirectory, FileName, ContentID, InstituteID, StudentID);
		        	}
			        
	       		
	       		mHandler.sendEmptyMessage(20); 
				}
			});
			

		    thread.start();
			
			break;
		case R.id.btnBlog:
			
			// new AlertDialog
			LinearLayout linear = (LinearLayout) View
					.inflate(this, R.layout.groupadd_dialog,
							null);

			// The filter blocks inserts that match Helper.specialCharacters before they reach the
			// title text.
			EditText et = (EditText) linear.findViewById(R.id.et_content);

			
			// Add filter to prevent special characters.
			InputFilter[] temp = { filterAlphaNum };
			et.setFilters(temp);
			
			
	        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.settitle)).setView(linear)
		    .setPositiveButton(getResources().getString(R.string.confirm), 

		    new DialogInterface.OnClickListener() {  
		        public void onClick(DialogInterface dialog, int whichButton) {    
		        	
		        	// The spinner is shown on confirm. The worker thread hides it with message 1
		        	// before reporting the outcome.
		        	mHandler.sendEmptyMessage(0);
		        	
		        	Thread thread = new Thread(new Runnable() {
		        		
		    			@Override
		    			public void run() {
 			    			// The text is read from the inflated dialog view on the worker thread.
 			    			String content = ((EditText)(linear.findViewById(R.id.et_content))).getText().toString();
 			    			
 			    	    	try {
									// URL-encodes the text for the request. UTF-8 is a charset
									// every Java platform must support, so the catch is not
									// reached and content stays encoded.
									content = URLEncoder.encode(content,"UTF-8");
									
								} catch (UnsupportedEncodingException e) {
								
								
								}
			    			String result  = DBHandler.BlogPost( HOST, InstituteID, ContentID , myApp.myInstituteAccessKey, content , divisionID, StudentID, BulletinListType  , ContentType );
			    			mHandler.sendEmptyMessage(1);
		    				// The reply prefix decides the dialog: "ok" shows success, "fe" asks
		    				// the user to register first, and anything else reports failure. Each
		    				// dialog is shown through runOnUiThread because this code runs on the
		    				// worker thread.
		    				if ( result.startsWith ("ok")){
 			    				
			    				runOnUiThread(new Runnable() {
			    					@Override
			    					public void run() {
			    						new AlertDialog.Builder(Contents.this ).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.sendsuccess))
										.setPositiveButton(getResources().getString(R.string.confirm), null).show();  
			    						}
			    					});
 			    				
 			    			} else if (  result.startsWith ("fe")){
 			    				
 			    				runOnUiThread(new Runnable() {
			    					@Override
			    					public void run() {
			    						new AlertDialog.Builder(Contents.this ).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.registerfirst))
										.setPositiveButton(getResources().getString(R.string.confirm), null).show();  
			    						}
			    					});
 			    			
 			    		
 			    			} else {
 			    				runOnUiThread(new Runnable() {
			    					@Override
			    					public void run() {
			    						new AlertDialog.Builder(Contents.this ).setTitle(getResources().getString(R.string.info)).setMessage(getResources().getString(R.string.sendfail))
										.setPositiveButton(getResources().getString(R.string.confirm), null).show();  
			    						}
			    					});
 			    			}
 			    			
		    			}
		    		});
		    		  
		    		thread.start();
		        	
				
		        	}
		    }).show();
			
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contents);

		myApp = (AndromedaApplication) getApplication();
		if (myApp.iLevel == 1 || myApp.iLevel == 3) {
			bAdmin = true;
		} else {
			bAdmin = false;
		}
		// Runs on the main thread for every code the worker threads post. Codes with no case are
		// ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					findViewById(R.id.loading).setVisibility(ProgressBar.VISIBLE);

					break;

				case 1:
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					break;

				case 2:
					if ( bit != null){
						// Fits the longer side of the bitmap to 250 dp, scaled up on large
						// screens. Example: a 400x800 bitmap gives ratio 2.0. At density 2.0 with
						// a screen of 2.5 by 4.5 inches, the diagonal is about 5.15 in, so the
						// factor is 1.03, which is below 1.2 and becomes 1. The result is width
						// 250/2*2 = 250 px and height 250*2 = 500 px.
						float ratio = ((float)bit.getHeight())/bit.getWidth();
						DisplayMetrics dm = getResources().getDisplayMetrics();
					
						float scale = dm.density;
						// widthPixels is an int divided by the float xdpi, so the division is done
						// in floating point and gives inches.
						double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
					    double y = Math.pow(dm.heightPixels/dm.ydpi, 2);

					    // Scale the image up on screens larger than about 6 inches.
					    double screenFactor = (Math.sqrt(x + y) / 5.0);
					    // Screens with a diagonal under 6 inches (factor below 1.2) keep the base
					    // size. Larger screens grow in proportion to diagonal/5.
					    if ( screenFactor < 1.2) {
					    	screenFactor = 1;
					    }
					    
					    int width;
					    int height;
						if ( ratio >= 1.0){
							width =(int)(250.0f/ratio*scale*screenFactor);
							height =(int)(250.0f*scale*screenFactor);
						} else {
							width = (int)(250.0f*scale*screenFactor);
							height = (int)(250.0f*ratio*scale*screenFactor);
						}

						bit = Bitmap.createScaledBitmap(bit, width,height, true);
						iv.setImageBitmap(bit);
					} else {
						Drawable drawable = getResources().getDrawable(R.drawable.loading_pic);
						iv.setImageDrawable(drawable);
					}
					// The stamp is shown only after the image step, even when only the placeholder
					// is displayed.
					findViewById(R.id.logoStamp).setVisibility(ImageView.VISIBLE);

					break;
				case 3:
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					 
					// Result of a successful delete. It carries bDeleted, the list position and
					// the updated ContentsCount.
					Intent i = new Intent();
			    	i.putExtra("bDeleted", true);
			    	i.putExtra("Index",index);
			    	i.putExtra("ContentsCount",ContentsCount);
			    	setResult(RESULT_OK, i);
			    	finish(); 
		    	
					
					break;
				case 4:
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					
					new AlertDialog.Builder(Contents.this).setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.deletefail)).setPositiveButton(getResources().getString(R.string.confirm), null).show();  
					
					break;
				case 10:  // complete to send feedback  
					Toast.makeText(Contents.this, getResources().getString(R.string.feedbackleft), Toast.LENGTH_SHORT).show();
					break;
					
				case 20:  // short url generated successfully
					
					// Offers a long share text with the registration info and a short one. Both
					// end with the short URL and go to the system share chooser as plain text.
					new AlertDialog.Builder(Contents.this ).setTitle(getResources().getString(R.string.howtosms))
					.setPositiveButton(getResources().getString(R.string.longmessage), 
	    
					    new DialogInterface.OnClickListener() {  
	    				    public void onClick(DialogInterface dialog, int whichButton) {    
	    					// 여기서 메세지를 처리
	    				    	String sharingdata ="";
	    				    	
	    				    	// Which greeting strings are used depends on whether HOST contains
	    				    	// that substring. The other branch also adds the app name.
	    				    	if (HOST.contains("dbserver8")){
	    				    		
		    				    	sharingdata =  getResources().getString(R.string.hello) + getResources().getString(R.string.registrationinfo) + short_url;
		    				    	
	    				    	} else {
	    				    		sharingdata =  getResources().getString(R.string.hello) + getString(R.string.app_name) +getResources().getString(R.string.registrationinfo) + short_url;
	    				    	
	    				    	}
	    				    	
	    				    	Intent sendIntent = new Intent();
	    				    	sendIntent.setAction(Intent.ACTION_SEND);
	    				    	sendIntent.setType("text/plain");
	    				    	sendIntent.putExtra(Intent.EXTRA_TEXT, sharingdata);
	    				    	startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));

	    		
	    				    	dialog.dismiss();
	    				    }
	    		
	    				}).setNegativeButton(getResources().getString(R.string.shortmessage), 
	    
	    				      new DialogInterface.OnClickListener() {  
	    				        public void onClick(DialogInterface dialog, int whichButton) {  
	    				        	String sharingdata ="";
	    				        	
	    				        	if (HOST.contains("dbserver8")){
	    				        		
	    				        		sharingdata =  getResources().getString(R.string.mudokidnews)  + short_url ;
	    				        	} else {
	    				        		sharingdata =  getString(R.string.app_name) + getResources().getString(R.string.news)  + short_url;
	    			
	    				        	}
	    				        	
	    				        	Intent sendIntent = new Intent();
	    				        	sendIntent.setAction(Intent.ACTION_SEND);
	    				        	sendIntent.setType("text/plain");
	    				        	sendIntent.putExtra(Intent.EXTRA_TEXT, sharingdata);
	    				        	startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.choosereceiver)));

	    				        	dialog.dismiss();
	    					   }
	    					}).show();

					// Hides the spinner as soon as the dialog is shown, without waiting for a
					// choice.
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					
					break;
					
				case 30: // Save complete
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					 
					// Result of a successful resend. If the item was also edited here, the edited
					// fields are added so the caller can refresh the row.
					Intent i2 = new Intent();
			    	i2.putExtra("bSaved", true);
			    	i2.putExtra("Index",index);
			    	i2.putExtra("SaveCount",SaveCount-1);
			    	i2.putExtra("Feedback", "");
			    	  
			    	if ( bModified) {
			    		i2.putExtra("bDeleted", false);
			    		i2.putExtra("bModified", true);
			    		// Puts back the video marker that onCreate cut from the title: the
			    		// movieupdate prefix, a link ending in "ytid=<id>&" and the ten-dash
			    		// separator. The caller then gets the title in the same form it sent.
			    		if ( bYoutube){ 
			    			Title = getResources().getString(R.string.movieupdate) +" -> http://play.google.com/store/apps/details?id="+getPackageName()+"&ytid="+youtube_id+"& \r\n\r\n----------\r\n"+ Title  ;
					    }
			    	
			    		i2.putExtra("Title", Title);
			    		i2.putExtra("Date_Time", Date_Time);
			    		i2.putExtra("FileName", FileName);
			    		i2.putExtra("ViewCount",ViewCount);
			    		i2.putExtra("MorePicCount",morePicCount);
			    	}
			    	
			    	setResult(RESULT_OK, i2);
			    	finish(); 
			    	
					break;
				case 40:
					findViewById(R.id.loading).setVisibility(ProgressBar.INVISIBLE);
					
					new AlertDialog.Builder(Contents.this).setTitle(getResources().getString(R.string.wrong))
					.setMessage(getResources().getString(R.string.savefail)).setPositiveButton(getResources().getString(R.string.confirm), null).show();  
					
					break;
				  
				}
			}
		};

		TextView tv = (TextView) findViewById(R.id.title);

		// All five action buttons share this activity's onClick, which switches on the view id.
		findViewById(R.id.btnModify).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnSMS).setOnClickListener(this);
		findViewById(R.id.btnTrans).setOnClickListener(this);
		findViewById(R.id.btnBlog).setOnClickListener(this);

		iv = (ImageView) findViewById(R.id.imgView);
		// Blog posting is offered only to admin levels. The bPar block below can still hide it.
		if(bAdmin)
			findViewById(R.id.btnBlog).setVisibility(Button.VISIBLE);
		else
			findViewById(R.id.btnBlog).setVisibility(Button.GONE);
		
		Drawable drawable = getResources().getDrawable(R.drawable.loading_pic);
		iv.setImageDrawable(drawable);

		Intent i = getIntent();
		boolean bReadOnly = false;
		int bPar = 0 ;
		if (i != null) {
		
			// Only the exact value 1000 marks the view as read-only. That flag is checked only on
			// the non-admin path.
			if ( i.getIntExtra("ReadOnly", 0) == 1000)
				bReadOnly = true;
		
			ContentID = i.getIntExtra("ContentID", -1);
			StudentID = i.getIntExtra("StudentID", -1);
			InstituteID = i.getIntExtra("InstituteID", -1);
			
			Title = i.getStringExtra("Title");
		   
			
			Date_Time = i.getStringExtra("Date_Time");
			FileName = i.getStringExtra("FileName");
			ViewCount = i.getIntExtra("ViewCount", 0);
			index = i.getIntExtra("Index", -1);
			feedback = i.getStringExtra("Feedback");
			feedback2 = i.getStringExtra("Feedback2");
			// feedback2 is defaulted to "" because its length is read below. feedback is not
			// defaulted the same way.
			if ( feedback2 == null ) feedback2 = "";
			
			ContentsCount= i.getIntExtra("ContentsCount", 0);
			SaveCount = i.getIntExtra("SaveCount", 0);
			ContentType=i.getIntExtra("ContentType", 0);
			BulletinListType =i.getIntExtra("BulletinListType", 0);
			morePicCount = i.getIntExtra("MorePicCount", 0);	
			isSent = i.getIntExtra("IsSent",1);
			bPar = i.getIntExtra("bPar",0);
			// A division id is read only for bulletin lists. For list type 0 it stays -1.
			if ( BulletinListType > 0) {
				divisionID = i.getIntExtra("DivisionID", -1);
			}
			
			isFirst = i.getBooleanExtra("isFirst", false);
			if ( bAdmin == false){
				findViewById(R.id.llbtns).setVisibility(LinearLayout.GONE);
			}
			// A file name starting with ".." means there is no picture, so the picture area is
			// hidden.
			if ( FileName.startsWith("..")) {
				
				findViewById(R.id.layout_pic).setVisibility(View.GONE);
			}
			
			// youtube begin
	    	bYoutube = Title.startsWith(getResources().getString(R.string.movieupdate));
		    
	        if ( bYoutube) {

	    	    findViewById(R.id.btnSMS).setVisibility(Button.GONE);

	        	// Cuts the id out of the title. For "…ytid=abc123& …----------\r\nHello" the three
	        	// substrings give "ytid=abc123& …", then "abc123& …", then "abc123".
	        	youtube_id = Title.substring(Title.indexOf("ytid="));
	        	
		    	youtube_id = youtube_id.substring(youtube_id.indexOf("=")+1);
		    	youtube_id = youtube_id.substring(0, youtube_id.indexOf("&"));
		    
		    	// Skips the ten dashes plus the two-character CRLF after them. In the example
		    	// above, the visible title becomes "Hello".
		    	Title = Title.substring(Title.indexOf("----------")+12);
		    	
		    	findViewById(R.id.layout_pic).setVisibility(View.GONE);
		    	
		       YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		      
		       // Player setup finishes asynchronously in onInitializationSuccess or onError.
		       youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
		       
		       youTubeView.setVisibility(View.VISIBLE);

		        
		        
	        }
			
			tv.setText(Title);
		    
	        
	        // The loader builds its own image URL, so it does not depend on imageDirectory being
	        // set further down.
	        startThread(); // initialization
		}
		if ( isSent == 1)
			findViewById(R.id.btnTrans).setVisibility(Button.GONE);
		else
			findViewById(R.id.btnTrans).setVisibility(Button.VISIBLE);


		// Folder by list type: per-student items use /images/<institute>/<student>, ContentType 3
		// and institute bulletins use Bulletin/All, and division bulletins use
		// Bulletin/<division>.
		if (BulletinListType == 0 ){
			if ( ContentType == 3 ){
				imageDirectory = "/images/" + InstituteID + "/" + "Bulletin/All";
			} else {
				imageDirectory = "/images/" + InstituteID + "/" + StudentID;
			}
		} else if (BulletinListType ==1 ){
			imageDirectory = "/images/" + InstituteID + "/" + "Bulletin/" + divisionID;
		
		} else {
			imageDirectory = "/images/" + InstituteID + "/" + "Bulletin/All";
		}
		// 확대된 이미지의 URL입니다.
		 largeimageurl = HOST + imageDirectory +"/large/" + FileName;
		
		// 이미지 정지 화면을 터치했을 때 상세 정보 화면으로 이동하는 부분입니다. begin 
		iv.setOnTouchListener(new View.OnTouchListener() {
			// Every event is consumed, so the down and move events are accepted and the later up
			// event arrives. Only the release opens the full-size image screen.
			public boolean onTouch(View v, MotionEvent event) {
	    
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					Intent intent = null;
				
					intent = new Intent(Contents.this, ImagePage.class);
		   		    // largeimageurl is read at touch time, so an edit handled in onActivityResult
		   		    // opens the new image.
		   		    intent.putExtra("detail_image", largeimageurl);
		   		    intent.putExtra("title", Title);
		   		    intent.putExtra("MorePicCount", morePicCount);
		   		    startActivity(intent);
				
			
				}
				return true;
			}

		});
		// 이미지 정지 화면을 터치했을 때 상세 정보 화면으로 이동하는 부분입니다. end 
		
		// 자식일 경우, 버튼 내용을 관리합니다. begin
		if ( bPar != 0 ){
			// When bPar is set, admins lose modify, delete and SMS. Non-admins get the button row
			// back with only modify and delete, and all feedback buttons are hidden.
			if ( bAdmin){
				findViewById(R.id.btnModify).setVisibility(Button.GONE);
				findViewById(R.id.btnDelete).setVisibility(Button.GONE);
				findViewById(R.id.btnSMS).setVisibility(Button.GONE);
			} else {
				findViewById(R.id.llbtns).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.btnModify).setVisibility(Button.VISIBLE);
				findViewById(R.id.btnDelete).setVisibility(Button.VISIBLE);
				findViewById(R.id.btnSMS).setVisibility(Button.GONE);
				findViewById(R.id.btnBlog).setVisibility(Button.GONE);
				findViewById(R.id.btnFeedbackModify).setVisibility(Button.GONE); // 자식의 피드백 버튼은 보이지 않도록.
				findViewById(R.id.btnFeedbackDelete).setVisibility(Button.GONE);
				findViewById(R.id.btnFeedbackWrite).setVisibility(Button.GONE);
			}
		}
		// 자식일 경우, 버튼 내용을 관리합니다. end
		
		if ( BulletinListType != 0) {
			
			// Only per-student items (list type 0) have feedback notes, so bulletins hide all four
			// feedback groups.
			findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
			findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
			findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
			findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
			
						
		} else if (bAdmin){
		
			((TextView)findViewById(R.id.feedbackText)).setText(feedback);
			((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);
			
			// On the admin path the first note can only be read, and the second note can be
			// written or edited. With no first note, both groups stay hidden.
			if ( feedback.length() == 0) {
				findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
			} else {
			
				findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llFeedback).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.llFeedback2).setVisibility(LinearLayout.GONE);
		
								

				if ( feedback2.length() == 0) {
			   		findViewById(R.id.llWrite4).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
				} else { // modify or delete
			
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.VISIBLE);
				}
			
			}
			
			Button btnFeedbackModify2 = (Button) findViewById(R.id.btnFeedbackModify2);
			Button btnFeedbackDelete2 = (Button) findViewById(R.id.btnFeedbackDelete2);
			Button btnFeedbackWrite2 = (Button) findViewById(R.id.btnFeedbackWrite2);
			
			
			////////////////// MODIFY ////////////////// 
			btnFeedbackModify2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EditText)findViewById(R.id.feedbackField2)).setText(feedback2);
					
					// Switches the second note to edit mode, prefilled with its current text.
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
					
				}
			});
			////////////////////////////////////////////////////////////////////
			////////////////// DELETE ////////////////// 
			btnFeedbackDelete2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					new AlertDialog.Builder(Contents.this).setTitle(getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm), 
				    new DialogInterface.OnClickListener() {  
				        public void onClick(DialogInterface dialog, int whichButton) {    
				            // 여기에 삭제 코드를 설치
				        			feedback2 = "";
				        			
									new Thread(new Runnable() {
										@Override
										public void run() {
									
											DBHandler.UpdateFeedback2( HOST, feedback2, ContentID );
							
										}
									}).start();
							   

						    		((EditText)findViewById(R.id.feedbackField2)).setText(feedback2);
						    		findViewById(R.id.llWrite4).setVisibility(LinearLayout.VISIBLE);
									findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
						    		dialog.dismiss();
				        	}
				    })

				    .setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {  
				        public void onClick(DialogInterface dialog, int whichButton) {  
				        	dialog.dismiss();
				    	}
				    })  
					.show();  
				}
			});
			//////////////////////////////////////////////////////////////////
			////////////////// SEND MESSAGE ////////////////// 
			btnFeedbackWrite2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
										
					feedback2 = ((EditText)findViewById(R.id.feedbackField2)).getText().toString();
					
					// Apostrophes are removed before the length check. For example "'a'" becomes
					// "a", which is shorter than 2 characters, so the warning is shown and nothing
					// is sent.
					feedback2 = feedback2.replace("'", "");
					if ( feedback2.length() < 2 ) {
						new AlertDialog.Builder(Contents.this).setTitle("Warning")
						.setMessage(getResources().getString(R.string.morethanone)).setPositiveButton(getResources().getString(R.string.confirm), null).show();  
					} else {
						try {
							// The encoded copy goes into a field so the worker thread can read it.
							// The unencoded text is what is displayed.
							encoded_feedback2 = URLEncoder.encode (feedback2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							
						}
				
						new Thread(new Runnable() {
							@Override
							public void run() {
								DBHandler.UpdateFeedback2( HOST, encoded_feedback2, ContentID );
								// An admin's note is pushed to the student with list type 0 and
								// code "6". Message 10 then shows a short confirmation toast.
								DBHandler.dopush(  HOST , 0,"6",  "",  "" + StudentID);      
								mHandler.sendEmptyMessage(10);
							}
						}).start();
				
						((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);

    		
						findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
						findViewById(R.id.llFeedback4).setVisibility(LinearLayout.VISIBLE);
				
					}
				}
			});
			///////////////////////////////////////////////////////////////////


		} else { // parents
			((TextView)findViewById(R.id.feedbackText)).setText(feedback);
			((TextView)findViewById(R.id.feedbackText2)).setText(feedback2);
		
			// On the parent path the first note is editable and the second can only be read. The
			// second note's group is shown only when it has text.
			if ( feedback.length() > 0) {
				findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llFeedback).setVisibility(LinearLayout.VISIBLE);
				if ( feedback2.length() > 0) {
			    	//feedback group 4
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.VISIBLE);
			    	findViewById(R.id.llFeedback3).setVisibility(LinearLayout.GONE);
			
				} else {
		        	//feedback group 4
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
		        	
				}
			} else {
		  	
				findViewById(R.id.llWrite).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
			
				if ( feedback2.length() > 0) {
			    	
			    	//feedback group 4
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.VISIBLE);
			      		 
			
				
				} else {
					//feedback group 4
					findViewById(R.id.llWrite4).setVisibility(LinearLayout.GONE);
					findViewById(R.id.llFeedback4).setVisibility(LinearLayout.GONE);
		      		 			
				}
			}
	        
			// A read-only view hides the item actions but leaves the feedback controls as set
			// above.
			if (bReadOnly){
		
				findViewById(R.id.btnModify).setVisibility(Button.GONE);
				findViewById(R.id.btnDelete).setVisibility(Button.GONE);
				findViewById(R.id.btnSMS).setVisibility(Button.GONE);
			}
	
	
			Button btnFeedbackModify = (Button) findViewById(R.id.btnFeedbackModify);
			Button btnFeedbackDelete = (Button) findViewById(R.id.btnFeedbackDelete);
			Button btnFeedbackWrite = (Button) findViewById(R.id.btnFeedbackWrite);
			
			// 자식별로 선생님의 노트 열람 볼 수 없도록...
			if ( bPar != 0) {
			    	//feedback group 1
				findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
				findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
			    	
			}
			
			////////////////// MODIFY ////////////////// 
			btnFeedbackModify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EditText)findViewById(R.id.feedbackField)).setText(feedback);
					// Switches the first note to edit mode, prefilled with its current text.
					findViewById(R.id.llWrite).setVisibility(LinearLayout.VISIBLE);
					findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
				
					
				}
			});
			////////////////////////////////////////////////////////////////////
			////////////////// DELETE ////////////////// 
			btnFeedbackDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					new AlertDialog.Builder(Contents.this).setTitle(getResources().getString(R.string.askdelete))
					.setPositiveButton(getResources().getString(R.string.confirm), 
				    new DialogInterface.OnClickListener() {  
				        public void onClick(DialogInterface dialog, int whichButton) {    
				            // 여기에 삭제 코드를 설치
				        			feedback = "";
				        			
									new Thread(new Runnable() {
										@Override
										public void run() {
									
											DBHandler.UpdateFeedback( HOST, feedback, ContentID );
								
										}
									}).start();
							   

						    		((EditText)findViewById(R.id.feedbackField)).setText(feedback);
						    		findViewById(R.id.llWrite).setVisibility(LinearLayout.VISIBLE);
									findViewById(R.id.llFeedback).setVisibility(LinearLayout.GONE);
						    		dialog.dismiss();
				        	}
				    })

				    .setNegativeButton(getResources().getString(R.string.cancel),  new DialogInterface.OnClickListener() {  
				        public void onClick(DialogInterface dialog, int whichButton) {  
				        	dialog.dismiss();
				    	}
				    })  
					.show();  
				}
			});
			//////////////////////////////////////////////////////////////////
			////////////////// SEND MESSAGE ////////////////// 
			btnFeedbackWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
										
					feedback = ((EditText)findViewById(R.id.feedbackField)).getText().toString();
					
					// Same rule as the admin note: apostrophes are stripped and at least 2
					// characters must remain.
					feedback = feedback.replace("'", "");
					if ( feedback.length() < 2 ) {
						new AlertDialog.Builder(Contents.this).setTitle("Warning")
						.setMessage(getResources().getString(R.string.morethanone)).setPositiveButton(getResources().getString(R.string.confirm), null).show();  
					} else {
						try {
							encoded_feedback = URLEncoder.encode (feedback, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							
						}
				
						new Thread(new Runnable() {
							@Override
							public void run() {
							
								DBHandler.UpdateFeedback( HOST, encoded_feedback, ContentID );
								// A parent's note is sent to the institute's admins with type 2
								// and code "6", not to a single user.
								DBHandler.dopush_to_admin(  HOST , 2,"6",  "",  StudentID, InstituteID);               
								mHandler.sendEmptyMessage(10);
							}
						}).start();
				
						((TextView)findViewById(R.id.feedbackText)).setText(feedback);

			    		findViewById(R.id.llWrite).setVisibility(LinearLayout.GONE);
						findViewById(R.id.llFeedback).setVisibility(LinearLayout.VISIBLE);
						

					}
				}
			});
			///////////////////////////////////////////////////////////////////

		}
		

	}

	/**
	 * Asks the server to remove the item's image files. It is called from the delete worker thread
	 * after an "ok" reply and starts its own thread for the request.
	 */
	public void DeleteFiles() { 
		
		// 상위 디렉토리를 가리키는 파일명은 삭제하지 않습니다.
	    	
	        boolean valid =true;

	        // Names that are null or contain ".." or a backslash are never sent, so the request
	        // stays inside imageDirectory.
	        if ( FileName == null || FileName.contains("..") || FileName.contains("\\")) {
	        	valid = false;
	        } 
	      
	         if (valid) {
        	
	        	 new Thread(new Runnable() {
	        	public void run() {
	        	
	        			 // substring(1) drops the leading slash, so "/images/5/7" is sent as
	        			 // "images/5/7".
	        			 DBHandler.DelImages( HOST, imageDirectory.substring(1), FileName );
	        	}
	        	 }).start();
        	
	         }
	}

	public void startThread() {

		mThread = new Thread(initialization);
		// As a daemon thread, it does not keep the process alive on its own if the activity goes
		// away while it is still loading.
		mThread.setDaemon(true);
		mThread.start();

	}

	/**
	 * Loads the item's image and, for non-admin viewers, counts the view. It always ends by
	 * posting message 1 to hide the spinner.
	 */
	public Runnable initialization = new Runnable() {
		@Override
		public void run() {
		    
			String imageurl ="";
			// Same folder rules as imageDirectory, with the file name added. Example: list type 0,
			// ContentType 1, institute 5, student 7 and "a.jpg" give HOST + "/images/5/7/a.jpg".
			if (BulletinListType == 0 ){
				if (ContentType == 3 ){
					
					imageurl = "/images/" + InstituteID + "/" + "Bulletin/All/" + FileName;
					
				} else {
					imageurl = "/images/" + InstituteID + "/" + StudentID + "/" +  FileName;
				
				}
			} else if (BulletinListType == 1 ){
				imageurl = "/images/" + InstituteID + "/" + "Bulletin/" + divisionID + "/" + FileName;
			} else {
				imageurl = "/images/" + InstituteID + "/" + "Bulletin/All/" +  FileName;
			}
			imageurl = HOST + imageurl;
			
			try {
				// Video items skip the download. Any exception from the cache lookup skips message
				// 2, so the placeholder set in onCreate stays.
				if ( bYoutube == false) { // 유튜브 링크가 아닐 경우에만 다운로드합니다.
					bit = Helper.searchImageCache(imageurl, Contents.this);
				
					mHandler.sendEmptyMessage(2); // show this bitmap
				}

			} catch (Exception e) {
				
			}
			
			// Only non-admin views are counted. The local count goes up only when the server
			// replies "ok", and the new value is returned to the caller in onBackPressed.
			if (bAdmin == false) {
				if ( BulletinListType == 0) {
					String result = DBHandler.UpdateContentViewCount(HOST, ViewCount, ContentID);
					if (result.startsWith("ok")) {
						ViewCount += 1;
					}
				} else {
				
					String result = DBHandler.UpdateContentViewCountOnly(HOST, ViewCount, ContentID);
					if (result.startsWith("ok")) {
						ViewCount += 1;
					}
				}
				
				if (isFirst && BulletinListType == 0 && ViewCount == 1) {
				}
			}
			
			mHandler.sendEmptyMessage(1);
		}
	};

    	/**
    	 * Refreshes the screen after the editor returns. Only RESULT_OK with request code MODIFY
    	 * is handled, and every other result is ignored.
    	 */
    	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);    	   
    	
	    		switch (resultCode) {
		    		case RESULT_OK:

		    			switch (requestCode) {
		    			case MODIFY:
		    				// The editor's reply is expected to carry ContentID, Title, Date_Time
		    				// and FileName. These overwrite the current values.
		    				ContentID = data.getIntExtra("ContentID", -1);
		    				Title = data.getStringExtra("Title");
		    				Date_Time = data.getStringExtra("Date_Time");
		    				FileName = data.getStringExtra("FileName");
		    				int t_morePicCount = data.getIntExtra("MorePicCount", -1); // -1 초과일 경우에만 morePicCount를 채워 넣도록 합니다.
		    				if (t_morePicCount > -1)
		    					morePicCount = t_morePicCount;

			    			TextView tv = (TextView) findViewById(R.id.title);
			    		    // For a video item the player is set up again so the possibly changed
			    		    // video is cued. The returned title is trimmed after the separator, as
			    		    // in onCreate.
			    		    if (bYoutube) {
			    		    	YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
					    		try {
						    		youTubeView.initialize(Helper.YOUTUBE_DEVELOPER_KEY, this);
						    	} catch ( Exception e){
		    					}
			    		        Title = Title.substring(Title.indexOf("----------")+12);
			    		    }
			    			tv.setText(Title );
			    		    
			    			
			    			String imageurl ="";
			     			// Same folder rules as onCreate and the loader. Here the path ends
			     			// with a slash so that both the normal and the large URL can be built
			     			// from it.
			     			if (BulletinListType == 0 ){
			    				if (ContentType == 3 ){
			    				
			    					imageurl = "/images/" + InstituteID + "/" + "Bulletin/All/";
			    					
			    				} else {
			    					imageurl = "/images/" + InstituteID + "/" + StudentID + "/" ;
			    				
			    				}
			    			} else if (BulletinListType == 1 ){
			    				imageurl = "/images/" + InstituteID + "/" + "Bulletin/" + divisionID + "/";
			    			} else {
			    				imageurl = "/images/" + InstituteID + "/" + "Bulletin/All/";
			    			}
			     			
			     			// 확대 이미지 URL에는 'large/'를 첨가합니다.
			     			largeimageurl = HOST + imageurl+"large/" + FileName;
			 				imageurl = HOST + imageurl + FileName;
			 				    
			 				ImageView iv = (ImageView) findViewById(R.id.imgView);
			 				
			 				// Shows the picture area again if the new file is a real image. The
			 				// area is never hidden here when the new name starts with "..".
			 				if ( FileName.startsWith("..") == false )
			 					findViewById(R.id.layout_pic).setVisibility(View.VISIBLE);
			 					
			 				try { 			
					    	
							    	// Runs on the thread that delivers activity results and uses
							    	// the same 250 dp sizing as message 2. Any exception leaves
							    	// the previous image in place.
							    	bit = Helper.searchImageCache(imageurl, this);
				      				if (bit!=null) {
						 				
				      					float ratio = ((float)bit.getHeight())/bit.getWidth();
									DisplayMetrics dm = getResources().getDisplayMetrics();
									float scale = dm.density;
									double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
								    double y = Math.pow(dm.heightPixels/dm.ydpi, 2);

								    // Scale the image up on screens larger than about 6 inches.
								    double screenFactor = (Math.sqrt(x + y) / 5.0);
								    if ( screenFactor < 1.2) {
								    	screenFactor = 1;
								    }
								    int width;
									int height;
									if ( ratio >= 1.0){
										width = (int)(250.0f/ratio*scale*screenFactor);
										height = (int)(250.0f*scale*screenFactor);
									} else {
										width =(int)(250.0f*scale*screenFactor);						
										height = (int)(250.0f*ratio*scale*screenFactor);
									}
		 
								    bit = Bitmap.createScaledBitmap(bit, width, height,true);
								    iv.setImageBitmap(bit);
									 
				      				} else {
				      					
										Drawable drawable = getResources().getDrawable(R.drawable.loading_pic);
										iv.setImageDrawable(drawable);
										
				      				}

				    	   } catch (Exception e) {
				    		   
					       }
						  
			
		    				
		    				// Marks the edit so that the save result (message 30) or the back
		    				// press returns the new values to the caller.
		    				bModified = true;
		    				
		    				break;
		    			} // switch(requestCode)

		    			break;
		    			
	    		default:
	    			break;
	    		}
    			
    	}

	@Override
	  public void onBackPressed() {

		
	    	// Back always returns RESULT_OK with the list position, so the caller can refresh the
	    	// row even when nothing changed.
	    	Intent i = new Intent();
	    	
	    	
	    	if ( bModified) {
	    		i.putExtra("bDeleted", false);
	    		i.putExtra("bModified", true);
	    		// Rebuilds the video marker in front of the trimmed title, the same way as message
	    		// 30.
	    		if ( bYoutube) {
	    			Title = getResources().getString(R.string.movieupdate) +" -> http://play.google.com/store/apps/details?id="+getPackageName()+"&ytid="+youtube_id+"& \r\n\r\n----------\r\n"+ Title  ;
	    	    }
	    		i.putExtra("Title", Title);
	    		i.putExtra("Date_Time", Date_Time);
	    		i.putExtra("FileName", FileName);
	    		i.putExtra("ViewCount", ViewCount);
	    		i.putExtra("Index", index);
	    		i.putExtra("MorePicCount", morePicCount);
	    		
	    		
	    	} else {
	    		// An unmodified item returns the feedback notes and view count, which may have
	    		// changed on this screen.
	    		i.putExtra("bDeleted", false);
	    		i.putExtra("bModified", false);
	    		i.putExtra("ViewCount", ViewCount);
    			i.putExtra("Index", index);
	    		i.putExtra("Feedback", feedback);
	 			i.putExtra("Feedback2", feedback2);
	    	}
	    	
	    	
	    	
	    	setResult(RESULT_OK, i);
	    	finish();

	
	  }


		/**
		 * Filter for the blog title field. Returning null keeps the inserted text as typed, and
		 * returning "" drops it and shows a toast.
		 */
		public InputFilter filterAlphaNum = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				CharSequence RtnStr = null;
				Pattern ps = Pattern.compile(Helper.specialCharacters);
				// matches() requires the whole inserted chunk to fit the pattern. The pattern is
				// compiled again on every keystroke or paste.
				if( ps.matcher(source).matches() ) {
					Toast.makeText(Contents.this, getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
					RtnStr = "";
				}

				return RtnStr;
			}
		};

}
