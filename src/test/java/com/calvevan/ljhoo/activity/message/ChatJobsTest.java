/*
 * Tests the chat screen reached from a member profile and the messages tab, after building server
 * rows through State before login. chat() stores a message whose time is the first 11 characters
 * of Backend.now() followed by 00:mm:ss, so the seconds set the order. The first test pages older
 * messages through the list's scroll listener, fetched by reflection. The second covers refused
 * sends, and the third the recent-chats list with search, open and delete.
 */
package com.calvevan.ljhoo.activity.message;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.fragment.MessageFragment;

import java.lang.reflect.Field;

import org.junit.Test;

import stub.server.Backend;
import stub.server.State;

import static org.junit.Assert.*;

/** A28 chat (opened from a profile, A25) and A27 the messages tab. */
public class ChatJobsTest extends MessageTestBase {

	/** A message from one member to another on the stand-in, sent today at 00:00:ss. */
	static void chat(long from, long to, String name, String content, int second) throws Exception {
		// Splits second into minutes and seconds; for example, 75 gives 00:01:15.
		State.insert("chat", new org.json.JSONObject().put("createTime", Backend.now().substring(0, 11) + String.format("00:%02d:%02d", second / 60, second % 60))
				.put("content", content).put("acceptId", to).put("sendId", from).put("factionId", 0).put("sendName", name).put("fileName", ""));
	}

	@Test
	public void chatPagesOlderMessagesSendsAndCopies() throws Exception {
		friends(1, 2);
		// Thirty-one messages go from member 2 to member 1. The chat opens on the newest 15, so
		// row 0 is message 17 (31 − 15 + 1).
		for (int i = 1; i <= 31; i++) chat(2, 1, "李四", "消息" + i, i);
		MainActivity main = login();
		until(() -> MessageFragment.imgNewContact.getVisibility() == View.VISIBLE);
		ChatActivity chat = openChat(main, 2);
		assertEquals("李四", text(chat, R.id.txtTopTitle));
		final ListView list = (ListView) chat.findViewById(R.id.ltvList);
		assertEquals(15, list.getAdapter().getCount());
		assertTrue(texts(row(list, 0)).contains("消息17|"));
		// AbsListView keeps its scroll listener in a private field. Reporting first visible 0 and
		// then going idle loads the 16 older messages, making 31 with message 1 at row 0.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(list);
		scroll.onScroll(list, 0, 5, 15);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(31, list.getAdapter().getCount());
		assertTrue(texts(row(list, 0)).contains("消息1|"));

		// Sending appends row 15 (the 16th), clears the input and stores the message with acceptId
		// 2. The member's own rows show lltMy and hide lltRebel.
		type(chat, R.id.txtContent, "你好");
		chat.findViewById(R.id.txtChart).performClick();
		until(() -> list.getAdapter().getCount() == 16);
		assertEquals("", text(chat, R.id.txtContent));
		assertEquals("你好", State.first("chat", "acceptId", 2).optString("content"));
		View mine = row(list, 15);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.lltMy).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.lltRebel).getVisibility());
		// Clicking your own message opens DialogUtil's dialog, whose second bottom button copies
		// the text.
		mine.findViewById(R.id.txtMyContent).performClick();
		DialogUtil.dialog.findViewById(R.id.btnBottom2).performClick();
		assertEquals("已经复制到剪切板", toast());
		assertEquals("你好", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void blankMessageAndChatWithFormerFriendAreRefused() {
		friends(1, 2);
		ChatActivity chat = openChat(login(), 2);
		// An empty send is refused locally. Once the friend row from 2 to 1 is removed, the server
		// refuses the send, nothing is stored and the send button stays enabled.
		chat.findViewById(R.id.txtChart).performClick();
		assertEquals("不能没有内容", toast());
		State.remove("friend", "memberId", 2, "friendId", 1);
		type(chat, R.id.txtContent, "在吗");
		chat.findViewById(R.id.txtChart).performClick();
		until(() -> "您已经不是对方的好友，不能聊天".equals(toast()));
		assertEquals(0, State.count("chat", "acceptId", 2));
		assertTrue(chat.findViewById(R.id.txtChart).isEnabled());
	}

	@Test
	public void messagesTabListsSearchesOpensAndDeletesRecentChats() throws Exception {
		friends(1, 2);
		// Two senders, only the first of them a friend. The newer message, at second 2, is listed
		// first with its unread red dot.
		chat(2, 1, "李四", "在吗", 1);
		chat(3, 1, "王五", "你好", 2);
		MainActivity main = login();
		((android.widget.LinearLayout) main.findViewById(R.id.lltBottom)).getChildAt(1).performClick();
		View tab = main.fragmenList.get(1).getView();
		final ListView list = (ListView) tab.findViewById(R.id.ltvList);
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, MessageFragment.imgNewContact.getVisibility());
		assertEquals(View.GONE, MessageFragment.imgNewNotice.getVisibility());
		assertTrue(texts(row(list, 0)).startsWith("王五|"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgShowRed).getVisibility());

		((android.widget.TextView) tab.findViewById(R.id.txtSearch)).setText("李四");
		tab.findViewById(R.id.rltSearch).performClick();
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		until(() -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
		ChatActivity chat = next(main);
		assertEquals("李四", text(chat, R.id.txtTopTitle));

		((android.widget.TextView) tab.findViewById(R.id.txtSearch)).setText("");
		tab.findViewById(R.id.rltSearch).performClick();
		click(list, 0);
		until(() -> "您已经不是对方的好友，不能聊天".equals(toast()));
		assertEquals(1, list.getAdapter().getCount());
		longPress(list, 0);
		assertEquals("您确定要删除该消息吗？", confirmYes());
		assertEquals(0, list.getAdapter().getCount());
	}
}
