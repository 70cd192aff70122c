/*
 * Stand-in for the base service of the old GCM client library (gcm.jar), which no registry
 * serves. It hands the REGISTRATION and RECEIVE intents that reach the app's service to the
 * callbacks the app overrides.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			// Every RECEIVE intent goes to onMessage here; the library sends one whose
			// message_type is deleted_messages to onDeletedMessages instead.
			onMessage(context, intent);
		} else if (intent.hasExtra("registration_id")) {
			GCMRegistrar.setRegistrationId(context, intent.getStringExtra("registration_id"));
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (intent.hasExtra("unregistered")) {
			// As the library does: the id is forgotten first, then handed to onUnregistered.
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, intent.getStringExtra("unregistered"));
		} else if (intent.hasExtra("error")) {
			onError(context, intent.getStringExtra("error"));
		}
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
