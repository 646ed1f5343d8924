package com.calvevan.ljhoo.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.message.ChatActivity;
import com.calvevan.ljhoo.activity.message.MessageTestBase;
import com.calvevan.ljhoo.activity.message.NoticeActivity;
import com.calvevan.ljhoo.fragment.MessageFragment;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.view.BrowserActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.server.Backend;
import stub.server.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A41: the push service's client id and its pass-through messages. */
public class PushReceiverTest extends MessageTestBase {

	/** Sends a pass-through message the way the push service does. */
	private void push(String payload) {
		Context app = RuntimeEnvironment.getApplication();
		// The action name includes the app package, and setPackage keeps the broadcast inside this
		// app. Action 10001 with a payload byte array is the same code the test further down looks
		// for among sent broadcasts.
		Intent intent = new Intent("com.igexin.sdk.action.com.calvevan.ljhoo").setPackage(app.getPackageName());
		intent.putExtra("action", 10001).putExtra("taskid", "t1").putExtra("messageid", "m1").putExtra("payload", payload.getBytes());
		app.sendBroadcast(intent);
		// idle() runs the receiver before returning, so callers can assert right away.
		idle();
	}

	private static List<Notification> notifications() {
		// Robolectric records the notifications posted to the manager, so tests can count and read
		// them.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String title(Notification n) {
		// Joins title and text with a slash, e.g. 公告/停电, so one comparison checks both.
		return n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT);
	}

	private static Intent opens(Notification n) {
		// The saved intent of the notification's PendingIntent is the screen a tap would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void clientIdIsStoredAndSentAtLogin() {
		login();
		// The id is kept in the local setting table and must also be stored on member 1's server
		// row at login.
		String id = JdbcUtil.get().getSetting("pushClientId");
		assertTrue(id.length() > 10);
		assertEquals(id, State.byId("member", 1).optString("clientId"));
	}

	/** Another member's phone: a plain HTTP client calling the stand-in; returns the reply's data. */
	private static JSONObject call(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Backend.BASE + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Replies arrive as base64 text of gzipped JSON, so they are decoded, then unzipped,
		// before parsing.
		byte[] gzip = Base64.getDecoder().decode(connection.getInputStream().readAllBytes());
		JSONObject reply = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8));
		// On failure the message shows the whole reply.
		assertTrue(reply.toString(), reply.getBoolean("success"));
		return reply.getJSONObject("data");
	}

	/** Signs the member in on another phone; returns "memberId=…&appKey=…". */
	private static String signIn(String mobile) throws Exception {
		// The login reply's data.result holds the member's id and appKey, which authenticate later
		// calls made as that member.
		JSONObject member = call("/login/login.htm", "name=" + mobile + "&pwd=123456").getJSONObject("result");
		return "memberId=" + member.getLong("id") + "&appKey=" + member.getString("appKey");
	}

	@Test
	public void chatAndFriendRequestOfOtherMembersArePushedFetchedStoredAndNotified() throws Exception {
		friends(1, 2);
		MainActivity main = login();
		// Member 2, a friend of member 1, sends a chat. That must give one notification, the
		// new-contact mark and one row in the message tab list.
		call("/chat/member.htm", signIn("13800000002") + "&acceptId=1&content=在吗");
		until(() -> notifications().size() == 1);
		assertEquals(View.VISIBLE, MessageFragment.imgNewContact.getVisibility());
		ListView tab = (ListView) main.fragmenList.get(1).getView().findViewById(R.id.ltvList);
		assertEquals(1, tab.getAdapter().getCount());

		// A friend request from member 3 adds a second notification. Both titles are joined so the
		// check does not depend on which one comes first.
		call("/friendApply/apply.htm", signIn("13800000003") + "&acceptId=1&reason=交个朋友");
		until(() -> notifications().size() == 2);
		String titles = title(notifications().get(0)) + "," + title(notifications().get(1));
		assertTrue(titles, titles.contains("深大剑客/交个朋友"));
		assertEquals(MainActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
		assertEquals(View.VISIBLE, MessageFragment.imgNewNotice.getVisibility());
		// Child 1 of the bottom bar is the message tab entry, and its child at index 2 must become
		// visible.
		assertEquals(View.VISIBLE, ((android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.lltBottom)).getChildAt(1)).getChildAt(2).getVisibility());
	}

	@Test
	public void memberSignedInOnAnotherPhoneIsNotPushedHere() throws Exception {
		friends(1, 2);
		MainActivity main = login();
		// Member 2 logs in with its own clientId, so a chat sent to member 2 must not produce a
		// pass-through broadcast or a notification in this app.
		call("/login/login.htm", "name=13800000002&pwd=123456&clientId=phone13800000002");
		ChatActivity chat = openChat(main, 2);
		type(chat, R.id.txtContent, "九点图书馆门口见");
		chat.findViewById(R.id.txtChart).performClick();
		until(() -> State.count("chat", "content", "九点图书馆门口见") == 1);
		idle();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertNotEquals(10001, sent.getIntExtra("action", 0));
		assertEquals(0, notifications().size());
	}

	@Test
	public void pushesRefreshAnOpenNoticeOrChatScreenInsteadOfNotifying() throws Exception {
		friends(1, 2);
		MainActivity main = login();
		main.findViewById(R.id.rltNotice).performClick();
		NoticeActivity notices = next(main);
		// A notice added on the server side must appear in the notice list that is already open,
		// which then has three rows.
		State.notice(1, "好友请求已通过", "好的", 0, 2, "逍遥女侠", "m2.png", "中山大学");
		final ListView list = (ListView) notices.findViewById(R.id.ltvList);
		until(() -> list.getAdapter().getCount() == 3);

		ChatActivity chat = openChat(main, 2);
		JSONObject row = State.insert("chat", new JSONObject().put("createTime", stub.server.Backend.now()).put("content", "在吗")
				.put("acceptId", 1).put("sendId", 2).put("factionId", 0).put("sendName", "李四").put("fileName", ""));
		// The payload carries only the chat row id, so the row is inserted into State first and
		// the app fetches it.
		push("{\"domain\":\"127.0.0.1:8091\",\"type\":\"chat\",\"id\":" + row.getLong("id") + "}");
		final ListView rows = (ListView) chat.findViewById(R.id.ltvList);
		until(() -> rows.getAdapter().getCount() == 1);
		assertTrue(texts(row(rows, 0)).contains("在吗"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void newActivityPlacardAndOtherDomains() {
		login();
		// Placard and newActivity payloads from another domain must be ignored: nothing is
		// notified, and haveNewActivity is not set to 1.
		push("{\"domain\":\"example.org\",\"type\":\"placard\",\"content\":{\"title\":\"公告\",\"content\":\"别处\",\"url\":\"\"}}");
		push("{\"domain\":\"example.org\",\"type\":\"newActivity\"}");
		assertEquals(0, notifications().size());
		assertNotEquals("1", JdbcUtil.get().getSetting("haveNewActivity"));

		push("{\"domain\":\"127.0.0.1:8091\",\"type\":\"newActivity\"}");
		// A fresh MainActivity reads the flag, and its first home row shows the new mark.
		MainActivity again = startMain();
		later(2500);
		ListView home = (ListView) again.fragmenList.get(0).getView().findViewById(R.id.ltvList);
		assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.imgNewSale).getVisibility());

		push("{\"domain\":\"127.0.0.1:8091\",\"type\":\"placard\",\"content\":{\"title\":\"公告\",\"content\":\"停电\",\"url\":\"\"}}");
		assertEquals("公告/停电", title(notifications().get(0)));
		assertEquals(MainActivity.class.getName(), opens(notifications().get(0)).getComponent().getClassName());
		// A placard with an empty url opens MainActivity, while one with a url opens
		// BrowserActivity with that url as the url extra.
		push("{\"domain\":\"127.0.0.1:8091\",\"type\":\"placard\",\"content\":{\"title\":\"活动\",\"content\":\"详情\",\"url\":\"http://127.0.0.1:8091/mobile/lottery.htm\"}}");
		Intent browser = opens(notifications().get(0));
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8091/mobile/lottery.htm", browser.getStringExtra("url"));
	}
}
