// Backend stand-in: the push service as the stand-in server uses it. The real backend pushes the id of
// a row it stored for a member to that member's device; here the device is the app running in this JVM,
// so the push is the broadcast the push SDK hands to the app's receiver. Not part of the app.
package stub.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.calvevan.ljhoo.R;
import com.igexin.sdk.PushManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

final class Push {

	private Push() {}

	/** Pushes {domain, type, id} to the member's device, if its client id is one this device's push service handed out. */
	static void send(long acceptId, String type, long id) {
		JSONObject m = State.byId("member", acceptId);
		if (m == null || !PushManager.CLIENT_IDS.contains(m.optString("clientId"))) return;
		Context app = RuntimeEnvironment.getApplication();
		String payload = Backend.data("domain", app.getString(R.string.domain), "type", type, "id", id).toString();
		Intent intent = new Intent(PushManager.ACTION_PREFIX + app.getPackageName()).setPackage(app.getPackageName());
		intent.putExtra("action", 10001).putExtra("taskid", State.newKey()).putExtra("messageid", State.newKey())
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
		new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
	}
}
