/*
 * Checks that a card encoded by CodeUtil.getCardCode reads back through readVcard. Encoding the
 * read card again must give the same text, so no field written into the code is lost.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertEquals;

import org.apache.commons.wsclient.entity.Card;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeUtilTest {

	@Test
	public void vcardGivesTheCardBack() throws Exception {
		Card card = new Card();
		card.setName("张三");
		card.setPosition("经理");
		card.setCompany("某公司");
		card.setMobile("13800138000");
		card.setPhone("020-1234567");
		card.setFax("020-7654321");
		card.setEmail("zs@example.com");
		card.setAddress("广州天河");
		card.setUrl("http://127.0.0.1/zs");
		card.setPhoto("http://127.0.0.1/zs.png");

		// The same singleton encodes and decodes, so both sides use one format.
		String code = CodeUtil.get().getCardCode(card);
		Card back = CodeUtil.get().readVcard(code);
		assertEquals("张三", back.getName());
		// Comparing the re-encoded text covers every field written, not only the name.
		assertEquals(code, CodeUtil.get().getCardCode(back));
	}
}
