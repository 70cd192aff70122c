/*
 * Stand-in for the registrar of the old GCM client library (gcm.jar), which no registry serves.
 * There is no GCM server here: register() makes a new registration id itself and hands it to the
 * app's receiver as GCM would; the id is kept in the library's own preferences.
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * Checks only the API level; gcm.jar's checkDevice also throws when the Google Services
	 * Framework package is missing.
	 */
	public static void checkDevice(Context context) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** Throws when the manifest lacks the C2D_MESSAGE permission or a receiver for GCM intents. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			boolean declared = false;
			if (info.permissions != null) {
				for (PermissionInfo p : info.permissions) {
					declared |= permission.equals(p.name);
				}
			}
			if (!declared) {
				throw new IllegalStateException("Application does not define permission " + permission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package " + context.getPackageName());
		}
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/**
	 * senderIds are ignored and nothing leaves the device; in gcm.jar the request goes to the
	 * Google Services Framework and the id arrives from GCM later.
	 */
	public static void register(Context context, String... senderIds) {
		deliver(context, "registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
	}

	public static void unregister(Context context) {
		deliver(context, "unregistered", getRegistrationId(context));
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClass(context, GCMBroadcastReceiver.class);
		intent.addCategory(context.getPackageName());
		intent.putExtra(extra, value);
		context.sendBroadcast(intent);
	}
}
