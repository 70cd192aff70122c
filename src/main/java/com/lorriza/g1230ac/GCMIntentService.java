/*
 * Receives push messages and registration callbacks from the GCM library and turns each message
 * into notifications, popups, activity launches or removal of local data. onMessage reads the
 * numeric type extra and the user level, then, for board types, scans the running tasks to decide
 * whether the app is absent, in the background or in front. It passes a derived code to
 * handleMessage. handleMessage posts a notification whose tap target depends on that code, and may
 * start MainListTab at once, set refresh flags on AndromedaApplication, or open PopupNoti through
 * ShowPopup. onRegistered and onUnregistered keep the server-side push record in step with the
 * registration ID stored in preferences, through DBHandler.
 */
package com.lorriza.g1230ac;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.lorriza.g1230ac.activity.Intro;
import com.lorriza.g1230ac.activity.MainListTab;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance carries bFeedbackRe from onMessage to the ShowPopup calls that onMessage reaches
 * through handleMessage, so the flag always reflects the push currently being handled.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Set only by push type 6 and passed to the popups from ShowPopup for that push; every other
	 * push clears it.
	 */
	boolean bFeedbackRe = false;

	/**
	 * The base class is built with one fixed sender string, which the GCM library uses for
	 * registration.
	 */
	public GCMIntentService() {
		super("672952457138");
	}
	/**
	 * 푸시 에러 (처리 안함)
	 */
	@Override
	protected void onError(Context context, String errorID) {
	}

	/**
	 * 푸시를 받은 경우
	 */
	public static final int NEW_MESSAGE = 10560;
	/**
	 * Types 0, 1, 2, 4 and 6 share one routing pattern and act only for level 2 or 5. Each picks a
	 * code from the task scan: 1 when no task of the app exists, 2 when its task is behind
	 * another, 3 when it is in front on MainTab, and 5 when it is in front on another screen.
	 * Types 1, 2 and 4 add ten times the type, so type 4 yields 41, 42, 43 or 45. Type 6 reuses
	 * type 0's codes.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {

		// 3000 is the fallback when the type extra is missing or not a number. Integer.parseInt
		// throws on null or bad text, the empty catch keeps 3000, and since no case matches 3000
		// the push ends in default and does nothing.
		int type = 3000;
		// Reset before the switch, and only case 6 sets it again, before any ShowPopup call is
		// reached.
		bFeedbackRe = false;
		try {
			type = Integer.parseInt(intent.getStringExtra("type"));
		} catch(Exception e) {};
		// ct and aid are forwarded unchanged to every handleMessage call and end up as intent
		// extras; either may be null if the push lacks it.
		String ct = intent.getStringExtra("ct");
		String aid = intent.getStringExtra("aid");
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The platform orders this list most recent first, so the number of foreign tasks before
		// the app's own tells whether the app is in front.
		List <ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(Integer.MAX_VALUE);
		// bExist records whether any task belongs to this package. cnt counts the tasks skipped
		// before it, so cnt == 0 means the app's task heads the list.
		boolean bExist = false;
		int cnt = 0;
		
		SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
		// A stored level of 0 means unset and triggers the file fallback below. A level still 0
		// after that makes every board push and type 99 a no-op.
		int iLevel = pref.getInt("iLevel", 0);
		if (iLevel == 0) {
			try {
				// pref.sto in private storage holds the level as decimal text on its first line;
				// for example "5" yields iLevel 5. A missing file raises FileNotFoundException,
				// which is an IOException, so the catch leaves iLevel at 0.
				FileInputStream fis = openFileInput("pref.sto");
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String res = br.readLine();
				// An empty file gives a null first line, and iLevel stays 0.
				if (res != null) {
					iLevel = Integer.parseInt(res);
				}
				br.close();
			} catch (IOException e) { }
		}

		// Types 50 and 60 ignore the user level. 50 always shows the message, while 60 depends on
		// the bGetPush preference.
		switch(type) {
			case 50: // 메시지를 팝업과 알림으로 표시
				String message = intent.getStringExtra("message");
				// This popup gets only the type and the raw message text, with no ct or aid, and
				// PopupNoti sees 50 as its what.
				Intent popupintent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupintent.putExtra("what", type);
				popupintent.putExtra("message", message);
				getApplicationContext().startActivity(popupintent);
				
				Intent toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent, so the new one
				// carries this push's extras instead of an older one's.
				PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationManager notifier = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notify = new NotificationCompat.Builder(getApplicationContext())
											.setContentTitle(getResources().getString(R.string.app_name))
											.setContentText(message)
											.setSmallIcon(R.drawable.icon)
											.setContentIntent(intentBack)
											.getNotification();
				
				// Auto-cancel removes the notification once tapped. The vibrate pattern alternates
				// wait and buzz in milliseconds: 200 wait, 200 on, 600 wait, 600 on.
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				// Every notification in this class uses the id NEW_MESSAGE, so each new one
				// replaces the one before instead of stacking.
				notifier.notify(NEW_MESSAGE, notify);
				
				break;
			case 60: // 푸시 수신이 켜져 있으면 진동, 알림음, 팝업
				// The preference defaults to true, so a user who never changed it still gets these
				// alerts.
				boolean bGetPush = pref.getBoolean("bGetPush", true);
				if (bGetPush) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// -1 plays the pattern once without repeating; 200+200+600+600 makes the whole
					// buzz last 1600 ms.
					v.vibrate(new long[] { 200, 200, 600, 600 }, -1);
					// Sound and vibration are produced by hand here because type 60 posts no
					// notification to carry them.
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
					// getRingtone can return null when the URI cannot be resolved, so play is
					// guarded.
					if (r != null) {
						r.play();
					}
					message = intent.getStringExtra("message");
					popupintent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popupintent.putExtra("what", type);
					popupintent.putExtra("message", message);
					getApplicationContext().startActivity(popupintent);
				}
				break;
			case 0: // 게시판
				// For any level other than 2 or 5 the push is dropped without notice.
				if (iLevel == 2 || iLevel == 5) {
					Iterator <ActivityManager.RunningTaskInfo> iter = info.iterator();
					while(iter.hasNext()) {
						ActivityManager.RunningTaskInfo runningTaskInfo = iter.next();
						// A task counts as this app's when its base activity class name starts
						// with the package name.
						if (runningTaskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
							// Code 0 is sent first on every match. handleMessage has no case for
							// it, so it only fetches the notification manager there.
							handleMessage(0, ct, aid);
							bExist = true;
							// With cnt == 0 the app is in front: code 3 if MainTab is on top, 5
							// for any other screen. A later position means background, code 2.
							// Example: tasks [launcher, app] reach the app with cnt 1, so code 2
							// is sent.
							if (cnt == 0) {
								if (runningTaskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
									handleMessage(3, ct, aid);
								}
								else {
									handleMessage(5, ct, aid);
								}
							}
							else {
								handleMessage(2, ct, aid);
							}
							// The scan stops at the first task of this package, so at most one
							// routing code is sent per push.
							break;
						}
						else {
							cnt++;
						}
					}
					
					// With no task of this package in the list, the app is treated as not running.
					if (bExist == false) {
						handleMessage(1, ct, aid);
					}
				}
				break;
			case 1: // 게시판 탭
				// Same scan as type 0, with codes 11, 12, 13 and 15 for not running, background,
				// MainTab on top and another screen on top.
				if (iLevel == 2 || iLevel == 5) {
					Iterator <ActivityManager.RunningTaskInfo> iter = info.iterator();
					while(iter.hasNext()) {
						ActivityManager.RunningTaskInfo runningTaskInfo = iter.next();
						if (runningTaskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
							handleMessage(0, ct, aid);
							bExist = true;
							if (cnt == 0) {
								if (runningTaskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
									handleMessage(13, ct, aid);
								}
								else {
									handleMessage(15, ct, aid);
								}
							}
							else {
								handleMessage(12, ct, aid);
							}
							break;
						}
						else {
							cnt++;
						}
					}
					
					if (bExist == false) {
						handleMessage(11, ct, aid);
					}
				}
				break;
			case 2: // 게시판 탭 (ToALL)
				// Same scan again, with codes 21, 22, 23 and 25, which add the ToALL extra on top
				// of the bulletin tab ones.
				if (iLevel == 2 || iLevel == 5) {
					Iterator <ActivityManager.RunningTaskInfo> iter = info.iterator();
					while(iter.hasNext()) {
						ActivityManager.RunningTaskInfo runningTaskInfo = iter.next();
						if (runningTaskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
							handleMessage(0, ct, aid);
							bExist = true;
							if (cnt == 0) {
								if (runningTaskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
									handleMessage(23, ct, aid);
								}
								else {
									handleMessage(25, ct, aid);
								}
							}
							else {
								handleMessage(22, ct, aid);
							}
							break;
						}
						else {
							cnt++;
						}
					}
					
					if (bExist == false) {
						handleMessage(21, ct, aid);
					}
				}
				break;
			case 4: // Q&A게시판
				// Same scan, with codes 41, 42, 43 and 45, which mark their intents with bQna.
				if (iLevel == 2 || iLevel == 5) {
					Iterator <ActivityManager.RunningTaskInfo> iter = info.iterator();
					while(iter.hasNext()) {
						ActivityManager.RunningTaskInfo runningTaskInfo = iter.next();
						if (runningTaskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
							handleMessage(0, ct, aid);
							bExist = true;
							if (cnt == 0) {
								if (runningTaskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
									handleMessage(43, ct, aid);
								}
								else {
									handleMessage(45, ct, aid);
								}
							}
							else {
								handleMessage(42, ct, aid);
							}
							break;
						}
						else {
							cnt++;
						}
					}
					
					if (bExist == false) {
						handleMessage(41, ct, aid);
					}
				}
				break;
			case 6: // 피드백 답글
				// Set before the scan so ShowPopup, reached through codes 1 and 2, passes true to
				// PopupNoti. Codes 3 and 5 open no popup, so for them the flag has no effect.
				bFeedbackRe = true;
				if (iLevel == 2 || iLevel == 5) {
					Iterator <ActivityManager.RunningTaskInfo> iter = info.iterator();
					while(iter.hasNext()) {
						ActivityManager.RunningTaskInfo runningTaskInfo = iter.next();
						if (runningTaskInfo.baseActivity.getClassName().startsWith(context.getPackageName())) {
							handleMessage(0, ct, aid);
							bExist = true;
							if (cnt == 0) {
								if (runningTaskInfo.topActivity.getClassName().startsWith(context.getPackageName() + ".activity.MainTab")) {
									handleMessage(3, ct, aid);
								}
								else {
									handleMessage(5, ct, aid);
								}
							}
							else {
								handleMessage(2, ct, aid);
							}
							break;
						}
						else {
							cnt++;
						}
					}
					
					if (bExist == false) {
						handleMessage(1, ct, aid);
					}
				}
				break;
			case 99: // 설정 및 키 파일 삭제
				// The data reset runs only for levels 2 and 5; for any other level this push is
				// ignored.
				if (iLevel == 2 || iLevel == 5) {
					handleMessage(99, ct, aid);
				}
				break;
			case 10000: // notRegister
				if (iLevel == 2 && iLevel == 5) {
					return;
				}
				// Unregistering leads the library to call onUnregistered later, which deletes the
				// server record for the ID.
				if (GCMRegistrar.isRegistered(getApplicationContext())) {
					GCMRegistrar.unregister(getApplicationContext());
				}
				break;
			default:
				
				break;
		}
	}

	/**
	 * Starts PopupNoti from the application context with NEW_TASK, since a service has no activity
	 * task to start into. Within this class, what is always the handleMessage code (1, 2, 11, 12,
	 * 21, 22, 41 or 42), so the popup can tell the board and the app state apart. bFeedbackRe is
	 * read at call time.
	 */
	public void ShowPopup(int what, String ct, String aid) {
		Intent intent = new Intent(getApplicationContext(), PopupNoti.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("what", what);
		intent.putExtra("ct", ct);
		intent.putExtra("aid", aid);
		intent.putExtra("bFeedbackRe", bFeedbackRe);
		getApplicationContext().startActivity(intent);
	}
	
	/**
	 * Turns an onMessage code into actions. Codes ending in 1 notify with Intro as target and show
	 * a popup. Codes ending in 2 set a refresh flag, notify with MainListTab as target and show a
	 * popup. Codes ending in 3 notify with Intro and also start MainListTab at once. Codes ending
	 * in 5 notify with Intro and set the refresh flag. The tens digit chooses the extras: none,
	 * bTabBulletin, bTabBulletin with ToALL, or bQna. Code 99 resets stored data, and codes with
	 * no case, such as 0, do nothing.
	 */
	@SuppressWarnings("deprecation")
	private void handleMessage(int what, String ct, String aid) {
		Notification notify = null;
		Intent toLaunch = null;
		PendingIntent intentBack = null;
		// Fetched before the switch, even for codes that post nothing, such as 0 and 99.
		NotificationManager notifier = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);			
		switch(what) {
			case 1: // 게시판 (앱이 실행중이 아닐때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// bFromPush, ct and aid tell the launched screen that the launch came from a push
				// and which item it concerns; every tap target and direct launch below carries
				// these three extras.
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);
				break;
				
			case 2: // 게시판 (앱이 뒤에서 실행중일때)
				// Codes 2 and 5 set bRefresh. Codes 12 and 15, 22 and 25, and 42 and 45 set
				// bRefreshBulletin, bRefreshBulletinToAll and bRefreshQna, so each board family
				// has its own flag on the shared application object.
				AndromedaApplication app = (AndromedaApplication)getApplication();
				app.bRefresh = true;
				toLaunch = new Intent(getApplicationContext(), MainListTab.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing MainListTab forward and delivers
				// this intent to it instead of stacking a new instance.
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);

				break;
			case 3: // 게시판 (앱이 맨위에서 실행중이고, MainTab 화면일때)
				// The first intent only backs the notification. The second, built after notify, is
				// launched directly.
				toLaunch = new Intent(this, Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				// Besides the notification, MainListTab is started at once because MainTab is
				// already on top. NEW_TASK is needed because this start comes from the service,
				// which has no task of its own.
				toLaunch = new Intent(this, MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				this.startActivity(toLaunch);
				
				break;
			case 5: // 게시판 (앱이 맨위에서 실행중이고, 다른 화면일때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				// No popup and no launch here: the app is in front on another screen, so the
				// notification and the refresh flag are all it is given.
				app = (AndromedaApplication)getApplication();
				app.bRefresh = true;
				
				break;

			case 11: // 게시판 탭 (앱이 실행중이 아닐때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				// bTabBulletin marks the bulletin tab family; codes 11 to 25 all set it on their
				// intents.
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);

				break;
			case 12: // 게시판 탭 (앱이 뒤에서 실행중일때)
				app = (AndromedaApplication)getApplication();
				app.bRefreshBulletin = true;
				toLaunch = new Intent(getApplicationContext(), MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);

				break;
			case 13: // 게시판 탭 (앱이 맨위에서 실행중이고, MainTab 화면일때)
				toLaunch = new Intent(this, Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				toLaunch = new Intent(this, MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				this.startActivity(toLaunch);
				
				break;
			case 15: // 게시판 탭 (앱이 맨위에서 실행중이고, 다른 화면일때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				app = (AndromedaApplication)getApplication();
				app.bRefreshBulletin = true;

				break;
	
			case 21: // 게시판 탭 ToALL (앱이 실행중이 아닐때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.putExtra("bTabBulletin", true);
				// ToALL is added only for the 2x codes, on top of bTabBulletin.
				toLaunch.putExtra("ToALL", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);

				break;
			case 22: // 게시판 탭 ToALL (앱이 뒤에서 실행중일때)
				app = (AndromedaApplication)getApplication();
				app.bRefreshBulletinToAll = true;
				toLaunch = new Intent(getApplicationContext(), MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("ToALL", true);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);
				
				ShowPopup(what, ct, aid);

				break;
			case 23: // 게시판 탭 ToALL (앱이 맨위에서 실행중이고, MainTab 화면일때)
				toLaunch = new Intent(this, Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("ToALL", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				toLaunch = new Intent(this, MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("ToALL", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				this.startActivity(toLaunch);
				
				break;
			case 25: // 게시판 탭 ToALL (앱이 맨위에서 실행중이고, 다른 화면일때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.putExtra("bTabBulletin", true);
				toLaunch.putExtra("ToALL", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				app = (AndromedaApplication)getApplication();
				app.bRefreshBulletinToAll = true;

				break;
	
			case 41: // Q&A게시판 (앱이 실행중이 아닐때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				// bQna marks the 4x family in place of bTabBulletin.
				toLaunch.putExtra("bQna", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				ShowPopup(what, ct, aid);
				
				break;
			case 42: // Q&A게시판 (앱이 뒤에서 실행중일때)
				app = (AndromedaApplication)getApplication();
				app.bRefreshQna = true;
				
				toLaunch = new Intent(getApplicationContext(), MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("bQna", true);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				ShowPopup(what, ct, aid);

				break;
			case 43: // Q&A게시판 (앱이 맨위에서 실행중이고, MainTab 화면일때)
				toLaunch = new Intent(this, Intro.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bQna", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				toLaunch = new Intent(this, MainListTab.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				toLaunch.putExtra("Refresh", true);
				toLaunch.putExtra("bQna", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				this.startActivity(toLaunch);
				
				break;
			case 45: // Q&A게시판 (앱이 맨위에서 실행중이고, 다른 화면일때)
				toLaunch = new Intent(getApplicationContext(), Intro.class);
				toLaunch.putExtra("bQna", true);
				toLaunch.putExtra("bFromPush", true);
				toLaunch.putExtra("ct", ct);
				toLaunch.putExtra("aid", aid);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentBack = PendingIntent.getActivity(getApplicationContext(),0, toLaunch,PendingIntent.FLAG_CANCEL_CURRENT);
				notify = new NotificationCompat.Builder(getApplicationContext())
										.setContentTitle(getResources().getString(R.string.app_name))
										.setContentText(getResources().getString(R.string.newcontent))
										.setSmallIcon(R.drawable.icon)
										.setContentIntent(intentBack)
										.getNotification();
				notify.flags |= Notification.FLAG_AUTO_CANCEL;
				notify.defaults |= Notification.DEFAULT_SOUND;
				notify.vibrate = new long[] { 200, 200, 600, 600 };

				notifier.notify(NEW_MESSAGE, notify);

				app = (AndromedaApplication)getApplication();
				app.bRefreshQna = true;

				break;
			case 99:
				// pref clear
				SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
				// Clearing the whole preference file also removes iLevel, bGetPush and
				// myRegistrationID. The next registration therefore inserts a new server record
				// instead of switching keys.
				SharedPreferences.Editor edit = pref.edit();
				edit.clear();
				edit.commit();

				// key delete
				File f_key = new File(this.getFilesDir().getAbsolutePath(), "pref.sto");
				// With both the preference and pref.sto gone, onMessage computes level 0, so board
				// pushes and further resets are ignored until the level is stored again.
				if (f_key.exists()) {
					f_key.delete();
				}
				break;
		}
	}
	
	/**
	 * 푸시 등록된 경우
	 */
	@Override
	protected void onRegistered(Context context, String registrationID) {
		
		SharedPreferences pref = getSharedPreferences("G1230AC560", MODE_PRIVATE);
		// Each ID falls back to 0 if never stored. They are sent only on a first registration, not
		// when keys are switched.
		int myStudentID = pref.getInt("GCMsID", 0);
		int myDivisionID = pref.getInt("GCMdID", 0);
		int myInstituteID = pref.getInt("GCMiID", 0);
		
		// 이전 registrationID가 있으면 키를 교체하고, 없으면 새로 등록
		String prevID = pref.getString("myRegistrationID", "");
		// An empty stored ID, either never saved or cleared by code 99, means first registration:
		// InsertPushItem creates the record. Otherwise SwitchPushKeys is given the old and the new
		// ID.
		if (prevID.length() > 0) {
			DBHandler.SwitchPushKeys("http://server.example", prevID, registrationID);
		}
		else {
			DBHandler.InsertPushItem("http://server.example", registrationID, myStudentID, myDivisionID, myInstituteID);
		}

		// Stored only after the server call, so the next registration treats this ID as the
		// previous one.
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("myRegistrationID", registrationID);
		edit.commit();
	}
	
	/**
	 * 푸시 등록 해지된 경우
	 */
	
	@Override
	protected void onUnregistered(Context context, String registrationID) {
		
		// The entry is deleted by the registrationID argument: GCMRegistrar has already forgotten
		// the ID when this runs.
		DBHandler.DeletePushItem("http://server.example", registrationID);
	}

}
