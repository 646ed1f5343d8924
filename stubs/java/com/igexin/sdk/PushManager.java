// Stand-in for the Getui push SDK (com.igexin.sdk): not the vendor's code, only the members this app calls.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Push service entry. initialize answers as the push service does once it is up: it broadcasts
 * action 10002 with a new client id to the app's receiver, declared in the manifest for ACTION_PREFIX + package name.
 */
public class PushManager {
	public static final String ACTION_PREFIX = "com.igexin.sdk.action.";

	/** Every client id this device's push service handed out; a push reaches only these. */
	public static final Set<String> CLIENT_IDS = Collections.synchronizedSet(new HashSet<String>());

	private static PushManager instance = new PushManager();

	private PushManager() {}

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		Intent intent = new Intent(ACTION_PREFIX + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		String clientid = UUID.randomUUID().toString().replace("-", "");
		CLIENT_IDS.add(clientid);
		intent.putExtra("clientid", clientid);
		context.sendBroadcast(intent);
	}

	public boolean setTag(Context context, Tag[] tags) {
		return true;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return true;
	}
}
