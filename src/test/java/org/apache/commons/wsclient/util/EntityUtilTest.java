/*
 * Checks EntityUtil's JSON handling. turnJson parses a server reply into Json, jsonToBean fills a
 * Member from the data.result object, and toJson writes a Json that turnJson reads back.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityUtilTest {

	@Test
	public void loginReplyFillsMember() throws Exception {
		// The reply has the server's shape, success, message and data, with the member under
		// data.result.
		Json json = EntityUtil.get().turnJson("{\"success\":true,\"message\":\"\",\"data\":{\"result\":"
				+ "{\"id\":7,\"appKey\":\"k1\",\"nickname\":\"小明\",\"gender\":\"男\",\"cityId\":3,"
				+ "\"schoolId\":2,\"schoolName\":\"一中\",\"inYear\":2014,\"expertId\":5}}}");
		// getKeyData looks up result inside data. The ids compare as Long and inYear as Integer,
		// so jsonToBean must produce those wrapper types.
		Member m = EntityUtil.get().jsonToBean((JSONObject) json.getKeyData("result"), Member.class);
		assertEquals(Long.valueOf(7), m.getId());
		assertEquals("k1", m.getAppKey());
		assertEquals("小明", m.getNickname());
		assertEquals(3, m.getCityId());
		assertEquals(Long.valueOf(2), m.getSchoolId());
		assertEquals(Integer.valueOf(2014), m.getInYear());
		assertEquals(Long.valueOf(5), m.getExpertId());
	}

	/** Validate's network-failure reply is written with toJson and read back with turnJson. */
	@Test
	public void failureJsonSurvivesTheRoundTrip() throws Exception {
		// The failure reply holds only success=false and a message, e.g. 网络不给力, and both must
		// survive the round trip.
		Json json = EntityUtil.get().turnJson(EntityUtil.get().toJson(new Json(false, "网络不给力")));
		assertFalse(json.getSuccess());
		assertEquals("网络不给力", json.getMessage());
	}
}
